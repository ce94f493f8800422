package com.zendavel.afotalk.data.source.remote

import timber.log.Timber
import android.content.Context
import android.net.ConnectivityManager
import com.zendavel.afotalk.data.remote.AuthRepository
import com.zendavel.afotalk.data.source.remote.errorhandle.OfflineException
import com.zendavel.afotalk.utils.AppPreferences
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import java.net.HttpURLConnection

/**
 * Refuses a request at once when the phone is offline. When the server answers 401 because the
 * access token has expired, gets a new one with the refresh token, stores both and sends the
 * request again with it, in its Authorization header or access_token query, wherever it was.
 */
class RefreshTokenIntercepter(context: Context) : Interceptor {
    private val appContext = context.applicationContext

    override fun intercept(chain: Interceptor.Chain): Response {
        val connectivity = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (connectivity.activeNetworkInfo?.isConnected != true) {
            throw OfflineException()
        }
        val request = chain.request()
        val response = chain.proceed(request)
        if (response.code() != HttpURLConnection.HTTP_UNAUTHORIZED) {
            return response
        }
        val sentToken = request.url().queryParameter("access_token")
                ?: request.header("Authorization")?.removePrefix("Bearer ")
                ?: return response
        val newToken = refresh(sentToken) ?: return response
        response.close()
        return chain.proceed(withToken(request, newToken))
    }

    /**
     * The access token to send instead of sentToken, or null when it can't be renewed. Requests
     * that fail together renew once: the later ones find the token already replaced.
     */
    private fun refresh(sentToken: String): String? = synchronized(lock) {
        val prefs = AppPreferences.getOrCreate(appContext)
        if (prefs.qcloudAccessToken != sentToken) {
            return prefs.qcloudAccessToken.ifEmpty { null }
        }
        if (prefs.qcloudRefreshToken.isEmpty()) {
            return null
        }
        AuthRepository.init(AuthApiService.BASE_URL)
        val tokens = try {
            AuthRepository.getInstance().refreshAccessToken(
                    "refresh_token", AuthApiService.CLIENT_ID, AuthApiService.CLIENT_SECRET,
                    prefs.qcloudRefreshToken).blockingGet()
        } catch (e: RuntimeException) {
            Timber.e(e)
            return null
        }
        val accessToken = tokens.accessToken ?: return null
        prefs.qcloudAccessToken = accessToken
        tokens.refreshToken?.let { prefs.qcloudRefreshToken = it }
        return accessToken
    }

    private fun withToken(request: Request, token: String): Request {
        val builder = request.newBuilder()
        if (request.url().queryParameter("access_token") != null) {
            builder.url(request.url().newBuilder().setQueryParameter("access_token", token).build())
        }
        if (request.header("Authorization") != null) {
            builder.header("Authorization", "Bearer $token")
        }
        return builder.build()
    }

    companion object {
        private val lock = Any()
    }
}
