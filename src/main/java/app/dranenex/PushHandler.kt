/*
 * Turns an incoming push payload into notification actions by switching on its kind field. Call
 * invites, conference invites and new messages are shown only while AppState.visible is false.
 * Each is first rechecked against the server so stale pushes are dropped, but if that lookup fails
 * the notification is still shown with fallback text. The end, read, notice and test kinds cancel
 * or show notifications directly, and unknown kinds are ignored.
 */
package app.dranenex

import android.content.Context

object PushHandler {
    fun handle(context: Context, data: Map<String, String>, ttl: Int) {
        val kind = data["kind"] ?: return
        // A missing or non-numeric chat_id becomes 0.
        val chatId = data["chat_id"]?.toLongOrNull() ?: 0L
        if (kind == "incoming_call") {
            if (AppState.visible) return
            val callId = data["call_id"] ?: return
            val call = runCatching { Server(context).get("/api/native/calls/$callId") }.getOrNull()
            // A null result from a failed fetch still rings. Only a fetched call in a phase other
            // than "ringing" is suppressed.
            if (call != null && call.optString("phase") != "ringing") return
            // A positive ttl becomes the notification lifetime. A ttl of 0 or below falls back to
            // 50.
            val lifetime = if (ttl > 0) ttl.toLong() else 50L
            val name = call?.optString("caller") ?: "Void"
            Notifier.showCall(context, callId, chatId, name, lifetime)
            return
        }
        if (kind == "conference_invite") {
            if (AppState.visible) return
            val conferenceId = data["conference_id"] ?: return
            val info = runCatching { Server(context).get("/api/conferences/$conferenceId/info") }.getOrNull()
            // The invite is skipped when it is no longer in the invited state or has ended. A
            // failed lookup still shows it.
            if (info != null && (info.optString("state") != "invited" || info.optBoolean("ended"))) return
            val lifetime = if (ttl > 0) ttl.toLong() else 50L
            val title = info?.optString("inviter") ?: "Void"
            Notifier.showCall(context, conferenceId, 0, title, lifetime, conference = true)
            return
        }
        if (kind == "call_ended") {
            data["call_id"]?.let {
                Notifier.cancelCall(context, it)
                // The callback runs only if AppState currently holds one.
                AppState.callEnded?.invoke()
            }
            return
        }
        if (kind == "conference_ended") {
            data["conference_id"]?.let { Notifier.cancelCall(context, it) }
            return
        }
        if (kind == "read") {
            Notifier.cancelChat(context, chatId)
            return
        }
        if (kind == "notice" || kind == "test") {
            Notifier.showSimple(context, data["title"] ?: "Void", data["body"] ?: "Проверка уведомлений", chatId)
            return
        }
        if (kind != "message" && kind != "mention") return
        if (AppState.visible) return
        val mention = kind == "mention"
        val messageId = data["message_id"]?.toLongOrNull() ?: return
        val fetched = runCatching { Server(context).get("/api/native/messages/$messageId") }.getOrNull()
        // A failed fetch shows a generic notification for the chat. A message that is already read
        // or deleted shows nothing. Otherwise the notification is flagged as a mention if either
        // the push or the server says so.
        when {
            fetched == null -> Notifier.showGeneric(context, chatId, mention)
            fetched.optBoolean("read") || fetched.optBoolean("deleted") -> return
            else -> Notifier.showMessage(context, fetched, mention || fetched.optBoolean("mention"))
        }
    }
}
