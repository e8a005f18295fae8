// Stand-in for the chat server that the app's Server talks to: an HTTP server on a free loopback
// port with its state in memory, answering only the requests that the app makes.
package app.dranenex.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import org.json.JSONException
import org.json.JSONObject

class ChatServer : AutoCloseable {
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val origin = "http://${http.address.hostString}:${http.address.port}"

    private val sessions = mutableMapOf<String, String>()
    private var lastId = 0L
    val messages = mutableMapOf<Long, JSONObject>()
    val calls = mutableMapOf<String, JSONObject>()
    val conferences = mutableMapOf<String, JSONObject>()
    val devices = mutableMapOf<Long, JSONObject>()
    val pushes = mutableMapOf<Long, MutableList<Map<String, String>>>()
    val files = mutableMapOf<String, ByteArray>()
    var fcm: JSONObject? = null

    init {
        http.createContext("/") { exchange -> synchronized(this) { answer(exchange) } }
        http.start()
    }

    // Returns the session cookie that the web app's login would leave in the WebView.
    @Synchronized fun signIn(user: String): String =
        "session=${UUID.randomUUID()}".also { sessions[it] = user }

    @Synchronized fun addCall(id: String, caller: String, phase: String = "ringing") {
        calls[id] = JSONObject().put("phase", phase).put("caller", caller)
    }

    @Synchronized fun addConference(id: String, inviter: String, state: String = "invited", ended: Boolean = false) {
        conferences[id] = JSONObject().put("state", state).put("ended", ended).put("inviter", inviter)
    }

    @Synchronized fun addMessage(chatId: Long, author: String, text: String): Long {
        val id = ++lastId
        messages[id] = JSONObject().put("id", id).put("chat_id", chatId).put("author", author).put("text", text)
            .put("mention", false).put("read", false).put("deleted", false)
        return id
    }

    private fun answer(exchange: HttpExchange) {
        val (status, body) = try {
            route(exchange)
        } catch (error: JSONException) {
            400 to "{}".toByteArray()
        }
        exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    private fun route(exchange: HttpExchange): Pair<Int, ByteArray> {
        val method = exchange.requestMethod
        val path = exchange.requestURI.path
        val headers = exchange.requestHeaders
        if (method == "GET" && path.startsWith("/download/")) {
            return files[path.removePrefix("/download/")]?.let { 200 to it } ?: (404 to ByteArray(0))
        }
        val user = headers.getFirst("Cookie")?.split("; ")?.firstNotNullOfOrNull { sessions[it] }
            ?: return 401 to ByteArray(0)
        if (method != "GET" && (headers.getFirst("X-Void-CSRF") != "1" || headers.getFirst("Origin") != origin)) {
            return 403 to ByteArray(0)
        }
        val body = JSONObject(exchange.requestBody.reader().readText().ifEmpty { "{}" })
        val route = "$method $path"
        // The id is the fourth part of /api/native/... paths and the third of the others.
        val part = path.split('/')
        val id = part.getOrNull(if (part.getOrNull(2) == "native") 4 else 3).orEmpty()
        val result: Any? = when {
            route == "GET /api/native/config" -> JSONObject().putOpt("fcm", fcm)
            route == "POST /api/native/devices" -> (devices.keys.maxOrNull() ?: 0L).plus(1).let { device ->
                devices[device] = JSONObject().put("platform", body.getString("platform")).put("token", body.getString("token"))
                JSONObject().put("id", device)
            }
            route.matches(Regex("POST /api/native/devices/\\d+/test")) ->
                id.toLong().takeIf { it in devices }?.let { pushes.getOrPut(it) { mutableListOf() }.add(mapOf("kind" to "test")) }
            route.matches(Regex("GET /api/native/calls/[^/]+")) -> calls[id]
            route.matches(Regex("POST /api/calls/[^/]+")) && body.getString("action") == "end" ->
                calls[id]?.put("phase", "ended")
            route.matches(Regex("GET /api/conferences/[^/]+/info")) -> conferences[id]
            route.matches(Regex("POST /api/conferences/[^/]+")) && body.getString("action") == "decline" ->
                conferences[id]?.put("state", "declined")
            route.matches(Regex("GET /api/native/messages/\\d+")) -> messages[id.toLong()]
            route.matches(Regex("POST /api/chats/\\d+/messages")) ->
                chat(id)?.let { JSONObject().put("id", addMessage(it, user, body.getString("text"))) }
            route.matches(Regex("PUT /api/chats/\\d+/read")) -> chat(id)?.also { chat ->
                val upTo = body.getLong("message_id")
                messages.values.filter { it.getLong("chat_id") == chat && it.getLong("id") <= upTo }
                    .forEach { it.put("read", true) }
            }
            else -> null
        }
        return if (result == null) 404 to ByteArray(0) else 200 to result.toString().toByteArray()
    }

    // A chat is known by its messages.
    private fun chat(id: String): Long? = id.toLong().takeIf { chat -> messages.values.any { it.getLong("chat_id") == chat } }

    override fun close() = http.stop(0)
}
