/*
 * Swapping the arguments to compareValues reverses natural order, so sortedWith puts the latest
 * updatedAt first.
 */
package com.zendavel.afotalk.login

import com.zendavel.afotalk.data.source.local.device.AfotalkDeviceInfo

// Orders devices by updatedAt, descending.
class DeviceInfoComparator : Comparator<AfotalkDeviceInfo> {
  override fun compare(left: AfotalkDeviceInfo, right: AfotalkDeviceInfo): Int = compareValues(right.updatedAt, left.updatedAt)
}
