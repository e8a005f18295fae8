/*
 * Connects the app to Firebase Cloud Messaging and registers this device's push token with the
 * app's own server. register first asks the server for FCM settings and stores them through
 * Settings. It then initializes Firebase with those settings, waits for the messaging token, posts
 * it to the devices endpoint and saves the returned id. Called without a config argument,
 * ensureFirebase reads the settings that register stored. test needs that saved device id and asks
 * the server to send a test push.
 */
package app.dranenex

import android.content.Context
import android.util.Log
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.FirebaseMessaging
import org.json.JSONObject
import java.util.concurrent.TimeUnit

object Push {
    private const val TAG = "VoidPush"

    /**
     * Returns true at once if any FirebaseApp already exists, so repeated calls never
     * reinitialize. A null config gives false, and a missing key makes getString throw, which also
     * ends in false.
     */
    fun ensureFirebase(context: Context, config: JSONObject? = Settings.fcmConfig(context)?.let(::JSONObject)): Boolean {
        if (FirebaseApp.getApps(context).isNotEmpty()) return true
        config ?: return false
        return runCatching {
            val options = FirebaseOptions.Builder()
                .setApplicationId(config.getString("app_id"))
                .setApiKey(config.getString("api_key"))
                .setProjectId(config.getString("project_id"))
                .setGcmSenderId(config.getString("sender_id"))
                .build()
            FirebaseApp.initializeApp(context, options)
            true
        }.getOrElse {
            Log.w(TAG, "Firebase setup failed", it)
            false
        }
    }

    fun register(context: Context): String {
        if (!Settings.signedIn(context)) return "error"
        return try {
            val server = Server(context)
            val config = server.get("/api/native/config?package=${context.packageName}") ?: return "error"
            val fcm = config.optJSONObject("fcm") ?: return "unavailable"
            Settings.setFcmConfig(context, fcm.toString())
            if (!ensureFirebase(context, fcm)) return "error"
            // Tasks.await blocks for up to 30 seconds and must run off the main thread. A timeout
            // or task failure throws into the catch below and yields "error".
            val token = Tasks.await(FirebaseMessaging.getInstance().token, 30, TimeUnit.SECONDS)
            val response = server.request("POST", "/api/native/devices", JSONObject().put("platform", "android").put("token", token))
            // A failed status, an unparsable body or a missing id all give 0, which counts as
            // failure.
            val id = response.json()?.optLong("id") ?: 0L
            if (response.ok && id != 0L) {
                Settings.setDeviceId(context, id)
                "ok"
            } else "error"
        } catch (error: Exception) {
            Log.w(TAG, "Registration failed", error)
            "error"
        }
    }

    fun test(context: Context) {
        val deviceId = Settings.deviceId(context)
        if (deviceId != 0L) runCatching { Server(context).request("POST", "/api/native/devices/$deviceId/test") }
    }
}
