// Stand-in for the Android host's reading of an APK's signature, which Robolectric's parser cannot
// do on the JVM: the package and version come from Robolectric's own parse, the signers from the
// APK's JAR (v1) signature. An unsigned or altered APK has no signers.
package app.dranenex.stubs

import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import java.util.jar.JarFile
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowApplicationPackageManager
import org.robolectric.shadows.ShadowSigningInfo

@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
class ShadowArchivePackageManager : ShadowApplicationPackageManager() {
    @Implementation
    override fun getPackageArchiveInfo(archiveFilePath: String, flags: Int): PackageInfo? {
        val info = super.getPackageArchiveInfo(archiveFilePath, 0) ?: return null
        // Reading an entry whole verifies it against the signature; the signers are those of every entry.
        val signers = runCatching {
            JarFile(archiveFilePath).use { jar ->
                jar.entries().toList().filterNot { it.isDirectory || it.name.startsWith("META-INF/") }.map { entry ->
                    jar.getInputStream(entry).use { it.readBytes() }
                    entry.codeSigners.orEmpty().map { Signature(it.signerCertPath.certificates[0].encoded) }.toSet()
                }.reduce { all, signers -> all intersect signers }
            }
        }.getOrDefault(emptySet()).toTypedArray()
        @Suppress("DEPRECATION")
        info.signatures = signers
        info.signingInfo = Shadow.newInstanceOf(SigningInfo::class.java)
        Shadow.extract<ShadowSigningInfo>(info.signingInfo).setSignatures(signers)
        return info
    }
}
