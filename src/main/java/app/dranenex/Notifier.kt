/*
 * Builds and posts every notification the app shows, on the three channels that createChannels
 * sets up. Those channels must exist first, since Android O and later drop a notification sent to
 * an unknown channel. Each notification is keyed by a tag plus an id: a call by its call id,
 * messages and notices by their chat id. A newer post for the same key therefore replaces the
 * older one, and the cancel methods find it by that key. None of the channels vibrate, so every
 * buzz goes through CallVibration, which cancelCall stops again.
 */
package app.dranenex

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.PendingIntentCompat
import androidx.core.app.RemoteInput
import androidx.core.content.ContextCompat
import org.json.JSONObject

object Notifier {
    /**
     * Channel ids. Once a channel exists on a device, Android keeps its sound, vibration and
     * importance as created or as the user set them, so a change in createChannels only takes
     * effect under a new id.
     */
    private const val CALLS = "calls"
    private const val MESSAGES = "messages"
    private const val OTHER = "other"
    // Notification ids; calls, chats and notices are told apart by their tag.
    private const val CALL = 1
    private const val CHAT = 2
    private const val NOTICE = 3
    /**
     * Posted without a tag, so each failure notice replaces the previous one.
     */
    private const val FAILED = 4

    private fun manager(context: Context) = NotificationManagerCompat.from(context)

    fun createChannels(context: Context) {
        // Calls ring with the app's sound and messages stay silent of vibration: CallVibration buzzes.
        val calls = NotificationChannel(CALLS, "Звонки", NotificationManager.IMPORTANCE_HIGH).apply {
            setSound(
                Uri.parse("android.resource://${context.packageName}/${R.raw.void_ringtone}"),
                AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build(),
            )
            enableVibration(false)
        }
        val messages = NotificationChannel(MESSAGES, "Сообщения", NotificationManager.IMPORTANCE_HIGH).apply {
            enableVibration(false)
        }
        val other = NotificationChannel(OTHER, "Прочее", NotificationManager.IMPORTANCE_DEFAULT)
        manager(context).createNotificationChannels(listOf(calls, messages, other))
    }

    private fun builder(context: Context, channel: String, title: String, text: String) =
        NotificationCompat.Builder(context, channel)
            .setSmallIcon(R.drawable.ic_stat_void)
            .setColor(ContextCompat.getColor(context, R.color.void_accent))
            .setContentTitle(title)
            .setContentText(text)
            .setAutoCancel(true)

    // The request code keeps one chat's or call's extras off another's action.
    private fun broadcast(context: Context, code: Int, intent: Intent, mutable: Boolean = false): PendingIntent? =
        PendingIntentCompat.getBroadcast(context, code, intent, PendingIntent.FLAG_UPDATE_CURRENT, mutable)

    fun showCall(context: Context, id: String, chatId: Long, name: String, lifetime: Long, conference: Boolean = false) {
        val decline = Intent(context, DeclineCallReceiver::class.java)
            .putExtra("call_id", id)
            .putExtra("conference", conference)
        // setOngoing keeps the user from swiping the call away. lifetime is in seconds, so 30
        // gives a 30000 ms timeout.
        val notification = builder(context, CALLS, name, if (conference) "Приглашение в конференцию" else "Входящий звонок")
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setOngoing(true)
            .setTimeoutAfter(lifetime * 1000)
            .addAction(0, "Отклонить", broadcast(context, id.hashCode(), decline))
            .build()
        manager(context).notify(id, CALL, notification)
        // The channel does not vibrate, so the ring's buzz starts here. The timeout above only
        // removes the notification, which is why the delayed cancelCall is needed to stop the buzz
        // too; with a lifetime of 0 it runs on the main looper's next turn.
        CallVibration.start(context)
        // Once its lifetime is over the call no longer rings.
        Handler(Looper.getMainLooper()).postDelayed({ cancelCall(context, id) }, lifetime * 1000)
    }

    fun cancelCall(context: Context, id: String) {
        manager(context).cancel(id, CALL)
        CallVibration.stop(context)
    }

    /**
     * A missing key gives optLong 0 and optString an empty string, so such a message is posted
     * under tag "0" with empty fields rather than failing.
     */
    fun showMessage(context: Context, message: JSONObject, mention: Boolean) {
        val chatId = message.optLong("chat_id")
        val text = if (Settings.preview(context)) message.optString("text") else "Новое сообщение"
        val action = { receiver: Class<*> ->
            Intent(context, receiver).putExtra("chat_id", chatId).putExtra("message_id", message.optLong("id"))
        }
        // Both actions use chatId.hashCode() as the request code but target different receivers,
        // so they stay two PendingIntents. The reply action must be mutable so the system can add
        // the typed text under the RemoteInput key "reply".
        val reply = NotificationCompat.Action.Builder(
            0, "Ответить", broadcast(context, chatId.hashCode(), action(ReplyReceiver::class.java), mutable = true),
        ).addRemoteInput(RemoteInput.Builder("reply").setLabel("Ответ").build()).build()
        val notification = builder(context, MESSAGES, message.optString("author"), if (mention) "Упоминание: $text" else text)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .addAction(reply)
            .addAction(0, "Прочитано", broadcast(context, chatId.hashCode(), action(MarkReadReceiver::class.java)))
            .build()
        manager(context).notify(chatId.toString(), CHAT, notification)
        buzz(context)
    }

    fun showGeneric(context: Context, chatId: Long, mention: Boolean) {
        val text = if (mention) "Вас упомянули" else "Новое сообщение"
        manager(context).notify(chatId.toString(), CHAT, builder(context, MESSAGES, "Void", text).build())
        buzz(context)
    }

    private fun buzz(context: Context) {
        val vibration = Settings.vibration(context)
        // Each pattern starts with a 0 ms wait, then alternates buzz and pause: strong buzzes 250
        // ms, pauses 100 ms and buzzes 250 ms. Any setting other than weak or strong gets a single
        // 150 ms buzz.
        val pattern = when (vibration) {
            "weak" -> longArrayOf(0, 60)
            "strong" -> longArrayOf(0, 250, 100, 250)
            else -> longArrayOf(0, 150)
        }
        CallVibration.signal(context, pattern, strong = vibration == "strong")
    }

    fun showSimple(context: Context, title: String, body: String, chatId: Long) {
        // Using NOTICE as the id keeps a notice from replacing the same chat's message
        // notification, and cancelChat leaves it in place.
        manager(context).notify(chatId.toString(), NOTICE, builder(context, OTHER, title, body).build())
    }

    fun cancelChat(context: Context, chatId: Long) {
        manager(context).cancel(chatId.toString(), CHAT)
    }

    fun failed(context: Context, text: String) {
        manager(context).notify(FAILED, builder(context, OTHER, "Void", text).build())
    }
}
