package com.zendavel.afotalk.common.constants

import com.zendavel.afotalk.platform.mediaType

/*
 * The platform's keys under the names the album screens use.
 */

// The intent extra and argument under which a Medium or its path travels.
val MEDIUM: String
    get() = mediaType
