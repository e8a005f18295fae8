package app.dranenex

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

// "Mark read" on a message notification.
class MarkReadReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val chatId = intent.getLongExtra("chat_id", 0)
        val latestId = intent.getLongExtra("message_id", 0)
        // Missing extras default to 0. A failed markRead() is swallowed after the notification is
        // gone.
        Notifier.cancelChat(context, chatId)
        background { runCatching { markRead(context, chatId, latestId) } }
    }
}
