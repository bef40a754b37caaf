/*
 * OkHttp interceptor that decides per request whether to apply AES. When it does, it adds an
 * AESEnable header, replaces a POST body with its `encrypt()` ciphertext, and tries to `decrypt()`
 * the whole response body. `needsAes` makes the decision by combining the request's useAes header
 * with the `aesPaths` list from `ServiceFactory.config()`.
 */
package app.interceptor

import okio.Buffer
import android.net.Uri
import app.service.ServiceFactory
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody

class AesInterceptor : Interceptor {

    private fun needsAes(request: Request): Boolean {
        val url = request.url.toUrl().toString()
        val uri = Uri.parse(url)
        val pathKey = uri.pathSegments?.joinToString("/") { it }
        // A missing header defaults to "true". `toBoolean` is true only for a case-insensitive
        // "true", so any other value disables AES.
        val useAes = request.header("useAes") ?: "true"
        val enabled = useAes.toBoolean()
        val list = ServiceFactory.config().aesPaths()
        // Every slash is stripped before comparing, so the path /v1/user (pathKey "v1/user")
        // matches a config entry "/v1/user/": both become "v1user". A null pathKey counts as not
        // listed.
        val inList = pathKey?.let { key ->
            list.any { it.replace("/", "") == key.replace("/", "") }
        } ?: false
        // Listed paths (or every path when the list is empty) follow the "useAes" header; all others always use AES
        return if (list.isEmpty() || inList) enabled else true
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        if (!needsAes(request)) {
            return chain.proceed(request)
        }

        val builder = request.newBuilder()
            .addHeader("AESEnable", "YES")

        // Other methods, including PUT, keep their body unencrypted and only gain the AESEnable
        // header.
        if (request.method == "POST") {
            request.body?.let { body ->
                val buffer = Buffer()
                // The original body is serialised into the buffer and read as UTF-8 before
                // encryption; the replacement body keeps the original content type.
                body.writeTo(buffer)
                val encrypted = encrypt(buffer.readUtf8())
                val newBody = encrypted.toRequestBody(body.contentType())
                builder.post(newBody)
            }
        }

        val resp = chain.proceed(builder.build())
        val body = resp.body ?: return resp

        // `string()` reads and closes the body, so both branches below wrap the same raw text in a
        // new body.
        val raw = body.string()
        return try {
            val decrypted = decrypt(raw)
            resp.newBuilder().body(decrypted.toResponseBody(body.contentType())).build()
        } catch (e: Exception) {
            resp.newBuilder().body(raw.toResponseBody(body.contentType())).build()
        }
    }
}
