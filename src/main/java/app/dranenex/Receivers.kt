/*
 * Shared helpers for broadcast receivers: background keeps a broadcast pending while its work runs
 * on a new thread, and markRead reports a chat as read up to a given message.
 */
package app.dranenex

import android.content.BroadcastReceiver
import android.content.Context
import kotlin.concurrent.thread
import org.json.JSONObject

fun BroadcastReceiver.background(block: () -> Unit) {
    val result = goAsync()
    thread(name = "void-action") {
        try { block() } finally { result.finish() }
    }
}

fun markRead(context: Context, chatId: Long, messageId: Long): Server.Response = Server(context).request(
    "PUT",
    "/api/chats/$chatId/read",
    JSONObject().put("message_id", messageId),
)
