/*
 * Three outcomes that a user setting update can report: updated, deleted or failed.
 */
package com.zendavel.afotalk.setting.user;

public enum UpdateResult {
    UPDATED,
    DELETED,
    FAILED
}
