/*
 * Checks for and downloads a newer signed APK of the running app. The server's version.json is
 * read under a size cap, and the APK name and version it gives must both match strict patterns.
 * The version is turned into an integer and must exceed the installed versionCode. A cached APK
 * that passes isUpdate is reused; otherwise the package is streamed into a temp file, checked,
 * renamed to its final name, and older cached APKs are deleted. read limits every request to the
 * configured server with timeouts and no redirects, and copyBounded caps the bytes actually read.
 */
package app.dranenex

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import androidx.core.content.pm.PackageInfoCompat
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

// The file name and version from the manifest must both match these
// patterns before a package is downloaded.
object AppUpdate {
    /**
     * Exactly three dot-separated parts of one or two digits each, so the folded code is at most
     * 999999 and fits in an Int.
     */
    private val releaseVersion = Regex("""^[0-9]{1,2}(\.[0-9]{1,2}){2}$""")
    /**
     * The pattern has no '/', so the name cannot leave the updates directory.
     */
    private val apkName = Regex("""^[A-Za-z0-9][A-Za-z0-9._-]{0,122}\.apk$""")
    private const val MAX_MANIFEST = 32_768
    private const val MAX_APK = 64 * 1024 * 1024

    // A downloaded APK waiting to be installed.
    data class Download(val file: File, val version: String)

    /** Fetch only a manifest version that is strictly newer and whose
     * signature matches the running install. Downloads land in cacheDir:
     * app-local, no permission, cleared with the app's other caches. */
    fun fetch(context: Context, server: String): Download? {
        val manifest = read(server, "version.json", MAX_MANIFEST) { input ->
            val out = ByteArrayOutputStream()
            copyBounded(input, out, MAX_MANIFEST)
            JSONObject(out.toString(Charsets.UTF_8.name()))
        }
        /**
         * A missing or non-string "files.android" becomes empty and is then rejected by apkName.
         */
        val file = manifest.optJSONObject("files")?.optString("android").orEmpty()
        /**
         * A top-level "version" is used only when "versions.android" is absent or empty.
         */
        val version = (manifest.optJSONObject("versions")
            ?.optString("android")
            .orEmpty()
            .ifEmpty { manifest.optString("version") })
        if (!apkName.matches(file) || !releaseVersion.matches(version)) return null
        /**
         * Each part is a base-100 digit, for example "1.2.3" becomes ((1*100)+2)*100+3 = 10203.
         */
        val remote = version.split('.').fold(0) { acc, part ->
            acc * 100 + part.toInt()
        }
        // versionCode doubles as the user-visible version here. Compare it with the
        // installed one before downloading a package we would reject anyway.
        val installed = context.packageManager.getPackageInfo(context.packageName, 0)
        if (remote <= PackageInfoCompat.getLongVersionCode(installed)) return null

        val dir = File(context.cacheDir, "updates").apply { mkdirs() }
        val target = File(dir, file)
        /**
         * A cached file is reused only if it passes the same package, version and signer checks as
         * a fresh download.
         */
        if (target.isFile && isUpdate(context, target, remote)) {
            return Download(target, version)
        }

        // Never install a partially-downloaded or tampered package from the
        // deterministic final filename.
        val temp = File.createTempFile(".download-", ".apk", dir)
        try {
            read(server, file, MAX_APK) { input ->
                FileOutputStream(temp).use { out -> copyBounded(input, out, MAX_APK) }
            }
            if (!isUpdate(context, temp, remote)) {
                throw IOException("APK is not a signed Void update")
            }
            if (!temp.renameTo(target)) throw IOException("Cannot save APK")
            // Temp files start with '.', so apkName never matches them and they are not deleted by
            // this sweep.
            dir.listFiles()
                ?.filter { it != target && apkName.matches(it.name) }
                ?.forEach { it.delete() }
            return Download(target, version)
        } finally {
            // After a successful rename the temp path no longer exists; on any failure this
            // removes the partial file.
            temp.delete()
        }
    }

    private fun <T> read(
        server: String,
        file: String,
        max: Int,
        consume: (InputStream) -> T
    ): T {
        val conn = URL("$server/download/$file").openConnection() as HttpURLConnection
        conn.connectTimeout = 8_000
        conn.readTimeout = 15_000
        // Keep the update transport confined to the configured origin.
        conn.instanceFollowRedirects = false
        conn.useCaches = false
        try {
            // An unknown length is reported as -1 and passes this check, so copyBounded still has
            // to enforce the cap.
            if (conn.responseCode != 200 || conn.contentLengthLong > max) {
                throw IOException("Invalid update response")
            }
            return conn.inputStream.use(consume)
        } finally {
            conn.disconnect()
        }
    }

    private fun copyBounded(input: InputStream, out: OutputStream, max: Int) {
        val buffer = ByteArray(32 * 1024)
        var total = 0
        while (true) {
            val read = input.read(buffer)
            // The total is checked before each write, so no more than max bytes ever reach out.
            if (read == -1) return
            total += read
            if (total > max) throw IOException("Update file is too large")
            out.write(buffer, 0, read)
        }
    }

    private fun isUpdate(context: Context, apk: File, version: Int): Boolean {
        val pm = context.packageManager
        @Suppress("DEPRECATION")
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            PackageManager.GET_SIGNATURES
        }
        // A file that cannot be parsed as a package yields null and is rejected.
        val candidate = pm.getPackageArchiveInfo(apk.absolutePath, flags) ?: return false
        if (candidate.packageName != context.packageName ||
            PackageInfoCompat.getLongVersionCode(candidate) != version.toLong()
        ) {
            return false
        }
        val installed = pm.getPackageInfo(context.packageName, flags)
        val existing = installed.signers()
        // An empty signer set on the installed app never matches, even if the candidate's set is
        // also empty.
        return existing.isNotEmpty() && existing == candidate.signers()
    }

    private fun PackageInfo.signers(): Set<Signature> {
        @Suppress("DEPRECATION")
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            (signingInfo?.apkContentsSigners ?: emptyArray()).toSet()
        } else (signatures ?: emptyArray()).toSet()
    }
}
