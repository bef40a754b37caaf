/*
 * initialize builds one shared OkHttp client a single time, and create throws if it runs before
 * that. Each create builds a new Retrofit with Gson conversion around that client and reads the
 * base URL at that moment. A later URL change therefore reaches only services created afterwards.
 * The interceptors run in the order they are added.
 */
package app.service

import android.content.Context
import app.auth2.AuthKeys
import app.auth2.AuthKeysImpl
import app.interceptor.AesInterceptor
import app.interceptor.BaseUrlInterceptor
import app.interceptor.TokenInterceptor
import app.push.BaseUrlHolder
import config.ConfigStore
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Makes the app's retrofit services. Each request gets its host from the "businessType" header
 * (BaseUrlInterceptor), the bearer token and device parameters (TokenInterceptor), and AES where
 * the rule says (AesInterceptor).
 */
object ServiceFactory {
    private var client: OkHttpClient? = null

    private val config = Config()

    fun initialize(context: Context) {
        // A repeat call returns at once and keeps the first client with its interceptors.
        if (client != null) return
        client = OkHttpClient.Builder()
            .addInterceptor(BaseUrlInterceptor())
            .addInterceptor(TokenInterceptor())
            .addInterceptor(AesInterceptor())
            .build()
    }

    fun config(): Config = config

    /**
     * The base URL is the one Dart set, else the "api/url" setting.
     */
    fun <T> create(apiClass: Class<T>): T {
        val client = client ?: throw IllegalStateException("ServiceFactory.initialize has not run")
        return Retrofit.Builder()
            .baseUrl(BaseUrlHolder.url ?: ConfigStore.getString("api/url", "") ?: "")
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(apiClass)
    }

    class Config {
        /** The paths whose requests follow their "useAes" header; empty: every path does. */
        fun aesPaths(): List<String> = emptyList()

        fun authKeys(): AuthKeys = AuthKeysImpl()
    }
}
