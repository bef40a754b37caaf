/*
 * Rewrites each request's scheme, host and port from a base URL stored in ConfigStore under
 * "<businessType>/url". The businessType comes from the request header and defaults to "api". The
 * original path and query are kept.
 */
package app.interceptor

import android.text.TextUtils
import config.ConfigStore
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.Response

class BaseUrlInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val businessType = request.header("businessType") ?: "api"
        val baseUrl = ConfigStore.getString("$businessType/url","") ?: ""
        // An empty or missing entry aborts the call with `IllegalArgumentException` rather than
        // sending to the original host.
        if (TextUtils.isEmpty(baseUrl))
            throw IllegalArgumentException("获取 baseUrl 失败，请检查~~~")
        val origin = request.url
        // `toHttpUrl` throws `IllegalArgumentException` when the stored value is not a valid http
        // or https URL.
        val newUrlFromHeader = baseUrl.toHttpUrl()
        val newUrl = origin.newBuilder()
            .scheme(newUrlFromHeader.scheme)
            .host(newUrlFromHeader.host)
            .port(newUrlFromHeader.port)
            .build()
        val newRequest = request.newBuilder().url(newUrl).build()
        return chain.proceed(newRequest)
    }
}
