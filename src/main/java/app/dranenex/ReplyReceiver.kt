/*
 * Handles a reply typed inline into a chat notification. It reads the reply text and chat id from
 * the intent and posts the message on a background thread. On success it marks the chat read and
 * clears its notification; otherwise it shows a failure notification.
 */
package app.dranenex

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.RemoteInput
import java.util.UUID
import org.json.JSONObject

class ReplyReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val input = RemoteInput.getResultsFromIntent(intent)
        val text = input?.getCharSequence("reply")?.toString()?.trim()
        val chatId = intent.getLongExtra("chat_id", 0)
        val messageId = intent.getLongExtra("message_id", 0)
        // A reply that is empty after trimming, or a missing chat id, ends the broadcast with
        // nothing sent.
        if (text.isNullOrEmpty() || chatId == 0L) return
        background {
            val sent = runCatching {
                Server(context).request(
                    "POST",
                    "/api/chats/$chatId/messages",
                    JSONObject().put("text", text.take(8000)).put("client_id", "android-${UUID.randomUUID()}"),
                ).ok
            }.getOrDefault(false)
            if (sent) {
                runCatching { markRead(context, chatId, messageId) }
                Notifier.cancelChat(context, chatId)
            } else {
                Notifier.failed(context, "Не удалось отправить ответ. Откройте Void и попробуйте ещё раз.")
            }
        }
    }
}
