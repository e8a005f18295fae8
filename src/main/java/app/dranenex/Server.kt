/*
 * A small JSON-over-HTTP client for the configured server origin. It attaches the WebView cookie
 * store's cookies for that origin, so native calls share the signed-in session. request makes one
 * blocking call and returns the status and body. get wraps a GET and turns every failure into
 * null.
 */
package app.dranenex

import android.content.Context
import android.webkit.CookieManager
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class Server(context: Context) {
    /**
     * Construction throws when Settings holds no server, before any request is attempted.
     */
    val origin = Settings.server(context) ?: throw IllegalStateException("No server")

    data class Response(val status: Int, val body: String) {
        val ok: Boolean get() = status in 200..299
        // Returns null for a non-2xx status, an empty body or text that is not a JSON object. For
        // example, a 204 with no body gives null.
        fun json(): JSONObject? = if (ok && body.isNotEmpty()) runCatching { JSONObject(body) }.getOrNull() else null
    }

    fun request(method: String, path: String, body: JSONObject? = null): Response {
        val connection = URL(origin + path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = 8000
            connection.readTimeout = 8000
            // Redirects are not followed, so a 3xx status comes back as a Response whose ok is
            // false.
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.setRequestProperty("Accept", "application/json")
            CookieManager.getInstance().getCookie(origin)?.let { connection.setRequestProperty("Cookie", it) }
            if (method != "GET") {
                connection.setRequestProperty("Origin", origin)
                connection.setRequestProperty("X-Void-CSRF", "1")
            }
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val status = connection.responseCode
            // Statuses of 400 and above are read from errorStream, which may be null. A null
            // stream gives an empty body instead of an exception.
            val stream = if (status < 400) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            return Response(status, text)
        } finally {
            connection.disconnect()
        }
    }

    fun get(path: String): JSONObject? = runCatching { request("GET", path).json() }.getOrNull()
}
