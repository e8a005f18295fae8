/*
 * Keeps the server origin, push config, device id, sign-in flag, preview and vibration choices in
 * one private preferences file, and checks user-entered server addresses. Changing the server, or
 * signing out, clears the stored device id. Changing the server also drops the push config.
 */
package app.dranenex

import android.content.Context
import android.net.Uri

object Settings {
    val vibrations = listOf("weak", "medium", "strong")

    private fun prefs(context: Context) = context.getSharedPreferences("void", Context.MODE_PRIVATE)

    fun server(context: Context): String? = prefs(context).getString("server", null)

    /**
     * The device id and push config belong to the old server, so both are removed; until they are
     * set again, deviceId reads 0 and fcmConfig reads null.
     */
    fun setServer(context: Context, origin: String) {
        prefs(context).edit().putString("server", origin)
            .remove("device_id").remove("fcm").apply()
    }

    fun fcmConfig(context: Context): String? = prefs(context).getString("fcm", null)

    fun setFcmConfig(context: Context, json: String) {
        prefs(context).edit().putString("fcm", json).apply()
    }

    fun deviceId(context: Context): Long = prefs(context).getLong("device_id", 0)

    fun setDeviceId(context: Context, id: Long) {
        prefs(context).edit().putLong("device_id", id).apply()
    }

    fun signedIn(context: Context): Boolean = prefs(context).getBoolean("signed_in", false)

    fun setSignedIn(context: Context, value: Boolean) {
        val editor = prefs(context).edit().putBoolean("signed_in", value)
        if (!value) editor.remove("device_id")
        editor.apply()
    }

    fun preview(context: Context): Boolean {
        return prefs(context).getBoolean("preview", true)
    }

    fun setPreview(context: Context, value: Boolean) {
        prefs(context).edit().putBoolean("preview", value).apply()
    }

    /**
     * A missing or unrecognised stored value falls back to medium.
     */
    fun vibration(context: Context): String =
        prefs(context).getString("vibration", null)?.takeIf { it in vibrations } ?: "medium"

    fun setVibration(context: Context, value: String) {
        if (value in vibrations) {
            prefs(context).edit().putString("vibration", value).apply()
        }
    }

    // Reduces a user-entered server address to "https://host[:port]", or null if it is not a bare https origin.
    fun normalize(input: String): String? {
        val trimmed = input.trim().trimEnd('/')
        if (trimmed.isEmpty()) return null
        val withScheme = if ("://" in trimmed) trimmed else "https://$trimmed"
        val uri = Uri.parse(withScheme)
        val host = uri.host ?: return null
        if (uri.userInfo != null || uri.query != null || uri.fragment != null) return null
        if (!uri.path.isNullOrEmpty() && uri.path != "/") return null
        if (uri.scheme != "https") return null
        // Uri.port is -1 when no port is given, so no suffix is added.
        val port = if (uri.port > 0) ":${uri.port}" else ""
        return "${uri.scheme}://${host.lowercase()}$port"
    }
}
