package app.interceptor

import android.text.TextUtils
import app.config.ConfigStore
import t6.HttpUrl
import t6.Interceptor
import t6.Response

class BaseUrlInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val p = request.header("businessType") ?: "api"
        val baseUrl = ConfigStore.getInstance().getString("$p/url","") ?: ""
        if (TextUtils.isEmpty(baseUrl))
            throw IllegalArgumentException("获取 baseUrl 失败，请检查~~~")
        val origin = request.url()
        val newUrlFromHeader = HttpUrl.d(baseUrl)
        val newUrl = origin.newBuilder()
            .x(newUrlFromHeader.r())
            .n(newUrlFromHeader.i())
            .t(newUrlFromHeader.n())
            .build()
        val newRequest = request.newBuilder().url(newUrl).build()
        return chain.proceed(newRequest)
    }
}
