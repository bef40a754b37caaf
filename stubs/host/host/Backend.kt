// Stand-in for the company backend: a small HTTP server on loopback (the JDK's httpserver), on the
// host and port of the "api/url" setting (config.json points the app's URLs there). It keeps every
// request it takes in [taken] (method, path with query, headers, body, the files of a multipart
// post) for a run or a test to look at; answers every post (device report, mock push, analytics
// batches, log files) as ApiResult JSON with code 200, or 503 while [refuse] is above 0; and serves
// the [files] for download at /files/<name> (one, app.apk, from the start).
package host

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import config.ConfigStore
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartReader
import okio.Buffer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

object Backend {
    class Taken(val method: String, val path: String, val headers: Map<String, String>, val body: ByteArray,
                val files: Map<String, ByteArray>) {
        val text get() = String(body)
    }

    val taken = CopyOnWriteArrayList<Taken>()
    val files = ConcurrentHashMap(mapOf("app.apk" to ByteArray(200 * 1024) { (it % 251).toByte() }))
    /** While above 0, each post is answered 503 and counts it down: a backend that is down. */
    @Volatile
    var refuse = 0
    private var server: HttpServer? = null
    private var out: (String) -> Unit = {}

    /** Starts the server once (later calls only return its address); [out] hears of each request. */
    @Synchronized
    fun start(out: (String) -> Unit = {}): String {
        this.out = out
        val url = ConfigStore.getString("api/url", null)!!.toHttpUrl()
        if (server == null) server = HttpServer.create(InetSocketAddress(url.host, url.port), 0).apply {
            createContext("/") { exchange -> exchange.use { handle(it) } }
            executor = Executors.newCachedThreadPool { Thread(it, "backend").apply { isDaemon = true } }
            start()
        }
        return "http://${url.host}:${url.port}"
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.toString()
        if (exchange.requestMethod == "GET") {
            val file = files[exchange.requestURI.path.removePrefix("/files/")]
            out("backend GET $path ${file?.size ?: "not found"}")
            exchange.sendResponseHeaders(if (file == null) 404 else 200, file?.size?.toLong() ?: -1)
            file?.let { exchange.responseBody.write(it) }
            return
        }
        val body = exchange.requestBody.readBytes()
        val headers = exchange.requestHeaders.entries.associate { it.key.lowercase() to it.value.joinToString(",") }
        val boundary = exchange.requestHeaders.getFirst("Content-Type")
            ?.takeIf { it.startsWith("multipart/") }?.toMediaType()?.parameter("boundary")
        val files = HashMap<String, ByteArray>()
        boundary?.let {
            val reader = MultipartReader(Buffer().write(body), it)
            while (true) {
                val part = reader.nextPart() ?: break
                val name = Regex("filename=\"([^\"]*)\"").find(part.headers["Content-Disposition"] ?: "")
                name?.let { files[it.groupValues[1]] = part.body.readByteArray() }
            }
        }
        taken += Taken(exchange.requestMethod, path, headers, body, files)
        out("backend ${exchange.requestMethod} $path " +
                if (boundary != null) "files ${files.mapValues { it.value.size }}" else String(body).take(300))
        if (refuse > 0) {
            refuse--
            out("backend refused")
            exchange.sendResponseHeaders(503, -1)
            return
        }
        val answer = """{"code":200,"message":"ok","value":null}""".toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, answer.size.toLong())
        exchange.responseBody.write(answer)
    }
}
