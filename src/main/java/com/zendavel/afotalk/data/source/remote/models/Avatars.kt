/*
 * Both constructor parameters default to new Cn and Global instances.
 */
package com.zendavel.afotalk.data.source.remote.models

import com.squareup.moshi.Json

data class Avatars(@Json(name = "cn") val cn: Cn? = Cn(),
                   @Json(name = "global") val global: Global? = Global())
