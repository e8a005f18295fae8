package app.dranenex

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import java.util.UUID

import org.json.JSONObject

// "Decline" on the incoming-call notification. Best-effort: the call's
// notification is cancelled right away, then the server is told the call is
// over.
class DeclineCallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val callId = intent.getStringExtra("call_id") ?: return
        val conference = intent.getBooleanExtra("conference", false)
        // The notification is cancelled before the request, so it goes away even if the server is
        // unreachable.
        Notifier.cancelCall(context, callId)
        background {
            // Request failures are swallowed and never retried.
            runCatching {
                val body = JSONObject().put("tab", UUID.randomUUID().toString())
                // A conference is declined, while a one-to-one call is ended for both sides.
                if (conference) {
                    Server(context).request(
                        "POST", "/api/conferences/$callId",
                        body.put("action", "decline"),
                    )
                } else {
                    Server(context).request(
                        "POST", "/api/calls/$callId",
                        body.put("action", "end"),
                    )
                }
            }
        }
    }
}
