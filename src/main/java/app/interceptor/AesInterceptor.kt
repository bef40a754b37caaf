package app.interceptor

import G6.Buffer
import android.net.Uri
import app.service.ServiceFactory
import t6.Interceptor
import t6.Request
import t6.RequestBody
import t6.Response
import t6.ResponseBody

class AesInterceptor : Interceptor {

    private fun needsAes(request: Request): Boolean {
        val url = request.url().t().toString()
        val uri = Uri.parse(url)
        val pathKey = uri.pathSegments?.joinToString("/") { it }
        val useAes = request.header("useAes") ?: "true"
        val enabled = useAes.toBoolean()
        val list = ServiceFactory.config().aesPaths()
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

        val b = request.newBuilder()
            .a("AESEnable", "YES")

        if (request.method() == "POST") {
            request.body()?.let { body ->
                val buffer = Buffer()
                body.writeTo(buffer)
                val encrypted = encrypt(buffer.L())
                val newBody = RequestBody.c(encrypted, body.contentType())
                b.j(newBody)
            }
        }

        val resp = chain.proceed(b.build())
        val body = resp.body() ?: return resp

        val raw = body.string()
        return try {
            val decrypted = decrypt(raw)
            resp.newBuilder().body(ResponseBody.b(decrypted, body.contentType())).build()
        } catch (e: Exception) {
            resp.newBuilder().body(ResponseBody.b(raw, body.contentType())).build()
        }
    }
}
