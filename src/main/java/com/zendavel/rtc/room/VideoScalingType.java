/*
 * Three video scaling choices, with no values or behaviour of their own.
 */
package com.zendavel.rtc.room;

public enum VideoScalingType {
  SCALE_ASPECT_FIT,
  SCALE_ASPECT_FILL,
  SCALE_ASPECT_BALANCED
}
