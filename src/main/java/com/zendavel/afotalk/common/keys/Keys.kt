package com.zendavel.afotalk.common.keys

import com.zendavel.afotalk.platform.mediaType

/*
 * The platform's keys in the form the album list calls them.
 */

// The intent extra under which a Medium or its path travels.
fun getMediaType(): String = mediaType
