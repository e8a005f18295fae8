/*
 * Checks AppUpdate.fetch against a ChatServer that serves a version.json, naming a version and an
 * APK file, plus that APK's bytes. The app's recorded signer is set to the key in target/app.jks.
 * Offers the app must refuse end in null or an IOException and leave nothing in the updates
 * folder. An accepted offer is kept there, is readable through the FileProvider, and is returned
 * again once the server no longer has it.
 */
package app.dranenex

import android.content.pm.Signature
import android.content.pm.SigningInfo
import androidx.core.content.FileProvider
import app.dranenex.stubs.ChatServer
import java.io.File
import java.io.IOException
import java.security.KeyStore
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSigningInfo

// The APKs are built by src/test/update-apks.sh: this app at versionCode 117, signed by two keys.
@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = ChatServer()
    private val updates = File(app.cacheDir, "updates")

    @After fun close() = server.close()

    /**
     * The manifest names the file and version under android. The bytes come from the test APK for
     * the given key, app or other.
     */
    private fun offer(version: String, file: String = "void-$version.apk", apk: String = "app") {
        server.files["version.json"] = JSONObject()
            .put("files", JSONObject().put("android", file))
            .put("versions", JSONObject().put("android", version)).toString().toByteArray()
        server.files[file] = File("target/update-$apk.apk").readBytes()
    }

    @Test fun fetch() {
        // What installing the app would record: its signer.
        val cert = KeyStore.getInstance(File("target/app.jks"), "password".toCharArray()).getCertificate("app").encoded
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo =
            Shadow.newInstanceOf(SigningInfo::class.java).also {
                Shadow.extract<ShadowSigningInfo>(it).setSignatures(arrayOf(Signature(cert)))
            }

        offer("0.1.16")
        assertNull(AppUpdate.fetch(app, server.origin))
        // A file name that leads out of the download folder gives no update rather than an error.
        offer("0.1.17", file = "../void.apk")
        assertNull(AppUpdate.fetch(app, server.origin))
        offer("0.1.18")
        // The 117 APK fails when offered as 0.1.18, and a 0.1.17 APK signed by the other key fails
        // too.
        assertThrows(IOException::class.java) { AppUpdate.fetch(app, server.origin) }
        offer("0.1.17", apk = "other")
        assertThrows(IOException::class.java) { AppUpdate.fetch(app, server.origin) }
        assertEquals(0, updates.listFiles()!!.size)

        offer("0.1.17")
        val download = AppUpdate.fetch(app, server.origin)!!
        assertEquals(File(updates, "void-0.1.17.apk"), download.file)
        val uri = FileProvider.getUriForFile(app, "app.dranenex.updates", download.file)
        val served = app.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
        assertArrayEquals(server.files["void-0.1.17.apk"], served)

        // With the file gone from the server, fetch still returns an equal result from the copy
        // kept in updates.
        server.files.remove("void-0.1.17.apk")
        assertEquals(download, AppUpdate.fetch(app, server.origin))
        assertTrue(download.file.isFile)

        // Once 117 is installed, the same manifest offers nothing.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).longVersionCode = 117
        assertNull(AppUpdate.fetch(app, server.origin))
    }
}
