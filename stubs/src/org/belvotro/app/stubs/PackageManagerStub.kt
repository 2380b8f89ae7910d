// Stands in for the device's package parser and its record of the installed app's signer. Robolectric's
// framework parser reads an APK's manifest but cannot check its signatures (the v2/v3 verifier needs direct
// buffers, v1 native zip), so getPackageArchiveInfo, asked for signing certificates, verifies the file with
// apksig as the device would and reports its verified signers, or null when it does not verify. Use with
// @Config(shadows = [PackageManagerStub::class]); StubAppKey is the key the installed app is signed with,
// and RobolectricHost.startHome records it on the device (StubAppKey.recordInstalled).
package org.belvotro.app.stubs

import android.app.ApplicationPackageManager
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import com.android.apksig.ApkVerifier
import java.io.File
import java.security.cert.X509Certificate
import okhttp3.tls.HeldCertificate
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowApplicationPackageManager

@Implements(value = ApplicationPackageManager::class, isInAndroidSdk = false)
class PackageManagerStub : ShadowApplicationPackageManager() {
    @Implementation
    override fun getPackageArchiveInfo(archiveFilePath: String, flags: Int): PackageInfo? {
        if (flags and PackageManager.GET_SIGNING_CERTIFICATES == 0) return super.getPackageArchiveInfo(archiveFilePath, flags)
        val result = runCatching { ApkVerifier.Builder(File(archiveFilePath)).build().verify() }.getOrNull()
        if (result == null || !result.isVerified) return null
        return super.getPackageArchiveInfo(archiveFilePath, flags and PackageManager.GET_SIGNING_CERTIFICATES.inv())
            ?.apply { signingInfo = signingInfo(result.signerCertificates) }
    }

    companion object {
        fun signingInfo(signers: List<X509Certificate>) = SigningInfo().also { info ->
            shadowOf(info).setSignatures(signers.map { Signature(it.encoded) }.toTypedArray())
        }
    }
}

/** The key the installed app is signed with (made once per sandbox); UpdatesStub signs its release with it. */
object StubAppKey {
    val held: HeldCertificate by lazy { HeldCertificate.Builder().commonName("Belvotro stand-in app key").build() }

    /** Records on the device that the installed app is signed by this key, as installing it would. */
    fun recordInstalled(context: Context) {
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).signingInfo =
            PackageManagerStub.signingInfo(listOf(held.certificate))
    }
}
