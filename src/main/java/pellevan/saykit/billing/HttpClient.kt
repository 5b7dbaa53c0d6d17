/*
 * Sends blocking JSON POSTs over OkHttp and rethrows transport failures as NetworkError.
 */
package pellevan.saykit.billing

import java.io.IOException
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.ResponseBody
import pellevan.saykit.util.NetworkError

class HttpClient(private val client: OkHttpClient) {
    fun post(url: HttpUrl, json: String): Response {
        val request = Request.Builder().url(url).post(json.toRequestBody("application/json".toMediaType())).build()
        // HTTP error statuses come back as a normal Response that the caller must close; only an
        // IOException during the call throws.
        return try {
            client.newCall(request).execute()
        } catch (e: IOException) {
            throw NetworkError(e)
        }
    }
}

/**
 * use closes the body after reading it, so a body can be read only once.
 */
fun ResponseBody.readString(): String = use { it.string() }
