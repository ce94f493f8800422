/*
 * Pairs a used amount with a quota, both as Long.
 */
package com.zendavel.afotalk.data.source.remote.models

data class AlbumQuota(
        var used: Long,
        var quota: Long
)
