// Stand-in for the purchase validation server, on 127.0.0.1: a transaction id it has not seen succeeds, a replayed
// or missing one fails, and a body that is not a JSON object gets 400. client() points the library at it.
package standin.validation

import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import okhttp3.OkHttpClient

class ValidationServer : AutoCloseable {
    private val seen = ConcurrentHashMap.newKeySet<String>()

    @Volatile
    var lastUri: URI? = null
        private set

    @Volatile
    var lastBody: String? = null
        private set

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/iap/verify/") { exchange ->
            val body = exchange.requestBody.readBytes().decodeToString()
            lastUri = exchange.requestURI
            lastBody = body
            val id = runCatching { JsonParser.parseString(body).asJsonObject.get("transactionId")?.asString }
            val answer = id.map { "{\"isSuccess\":${it != null && seen.add(it)}}" }.getOrDefault("").toByteArray()
            exchange.sendResponseHeaders(if (id.isSuccess) 200 else 400, if (answer.isEmpty()) -1 else answer.size.toLong())
            exchange.responseBody.use { it.write(answer) }
        }
        start()
    }

    /** A client that sends every request to this server, whatever host the URL names. */
    fun client(): OkHttpClient = OkHttpClient.Builder().addInterceptor { chain ->
        val url = chain.request().url.newBuilder().scheme("http").host("127.0.0.1").port(server.address.port).build()
        chain.proceed(chain.request().newBuilder().url(url).build())
    }.build()

    override fun close() = server.stop(0)
}
