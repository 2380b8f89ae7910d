// Stands in for the update server https://updates.example: GET /v1/app-release describes one release
// (package, version code and name, size and SHA-256 of its file) and GET /downloads/typeless.apk serves
// that file: the app at the offered version (update-release.apk, packaged by build/android-prep.sh), signed
// on first use with apksig by the stand-in app key (StubAppKey). Tests may sign it with another key
// (signWith), replace the file (apk), or serve other bytes than the release describes (served).
package org.belvotro.app.stubs

import com.android.apksig.ApkSigner
import com.android.apksig.util.DataSources
import java.io.File
import java.nio.ByteBuffer
import java.security.MessageDigest
import okhttp3.mockwebserver.MockResponse
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.json.JSONObject

class UpdatesStub {
    var packageName = "org.belvotro.app"
    /** The offered version; update-release.apk is packaged at 104, 0.1.103 (android-prep.sh). */
    var versionCode = 104L
    var versionName = "0.1.103"
    private var file: ByteArray? = null
    /** The release file; by default the release APK signed by the stand-in app key. */
    var apk: ByteArray
        get() = file ?: signed(StubAppKey.held).also { file = it }
        set(value) { file = value }
    /** When set, the download serves these bytes instead of [apk] (e.g. a tampered copy). */
    var served: ByteArray? = null
    var downloads = 0

    fun release(): JSONObject = JSONObject().put("package_name", packageName).put("version_code", versionCode)
        .put("version_name", versionName).put("size", apk.size.toLong()).put("sha256", sha256(apk))
        .put("url", "${StubServer.UPDATES}/downloads/typeless.apk")

    /** Serves a copy of [apk] with its last byte changed: same size, other SHA-256. */
    fun serveMismatch() { served = apk.copyOf().also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() } }

    /** Signs the release APK with [key] instead (e.g. a key other than the installed app's). */
    fun signWith(key: HeldCertificate) { apk = signed(key) }

    private fun signed(key: HeldCertificate): ByteArray {
        val unsigned = javaClass.getResourceAsStream("/update-release.apk")!!.use { it.readBytes() }
        val out = File.createTempFile("update-release", ".apk").apply { deleteOnExit() }
        ApkSigner.Builder(listOf(ApkSigner.SignerConfig.Builder("stand-in", key.keyPair.private, listOf(key.certificate)).build()))
            .setInputApk(DataSources.asDataSource(ByteBuffer.wrap(unsigned))).setOutputApk(out).build().sign()
        return out.readBytes().also { out.delete() }
    }

    @Synchronized fun serve(c: StubCall): MockResponse = when (c.path) {
        "/v1/app-release" -> c.only("GET") { jsonResponse(release()) }
        "/downloads/typeless.apk" -> c.only("GET") {
            downloads++
            MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive").setBody(Buffer().write(served ?: apk))
        }
        else -> throw StubError(404, "not_found")
    }

    companion object {
        fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    }
}
