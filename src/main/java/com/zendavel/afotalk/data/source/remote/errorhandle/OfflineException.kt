package com.zendavel.afotalk.data.source.remote.errorhandle

import java.io.IOException

/**
 * Thrown by RefreshTokenIntercepter when the phone has no network, before any request goes out.
 * ApiErrorHandler shows the no-network dialog for it.
 */
class OfflineException : IOException("No network connection")
