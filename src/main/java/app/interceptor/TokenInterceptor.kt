/*
 * Adds the shared common query parameters from `DeviceSync.CommonParamsHolder` to every request
 * URL. When a stored token exists, it also adds a Bearer Authorization header. The token is read
 * on each call from an MMKV store whose ID and key come from the `AuthKeys` returned by
 * `ServiceFactory.config()`.
 */
package app.interceptor

import android.text.TextUtils
import app.auth2.AuthKeys
import app.oaid.DeviceSync
import app.service.ServiceFactory
import com.tencent.mmkv.MMKV
import org.json.JSONObject
import okhttp3.Interceptor
import okhttp3.Response

class TokenInterceptor : Interceptor {

    /**
     * `lazy` fixes the store to the account's store name at first use. Later changes to
     * `authKeys()` alter the key that is read, but not which store is opened.
     */
    private val mmkv: MMKV by lazy {
        val name = account?.getStoreName()
        MMKV.mmkvWithID(name, MMKV.MULTI_PROCESS_MODE)
    }

    private val account: AuthKeys?
        get() = ServiceFactory.config().authKeys()

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val builder = request.newBuilder()
        val commonParams = DeviceSync.CommonParamsHolder.commonParams()
        val urlBuilder = request.url.newBuilder()
        // `addQueryParameter` appends, so a key already present in the URL ends up twice.
        commonParams.forEach { (key, value) -> urlBuilder.addQueryParameter(key, value.toString()) }
        val urlWithParams = urlBuilder.build()
        val token = readToken()
        val final = builder.url(urlWithParams)
        // `header` replaces any Authorization set earlier; without a token, the request's own
        // header, if any, is kept.
        if (!TextUtils.isEmpty(token))
            final.header("Authorization", "Bearer $token")
        return chain.proceed(final.build())
    }

    private fun readToken(): String {
        val account = this.account
        // A missing entry yields "" and returns early. Non-JSON text, or JSON without Token, also
        // yields "".
        val json = mmkv.getString(account?.getAuthInfoKey(), "") ?: "{}"
        if (TextUtils.isEmpty(json)) return ""
        return try {
            JSONObject(json).optString("Token")
        } catch (e: Exception) {
            ""
        }
    }
}
