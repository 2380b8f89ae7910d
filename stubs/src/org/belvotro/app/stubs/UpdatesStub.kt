// Stands in for the update server https://updates.example: GET /v1/app-release describes one release
// (package, version code and name, size and SHA-256 of its file) and GET /downloads/typeless.apk serves
// that file. Tests may replace the file (apk), or serve other bytes than the release describes (served).
package org.belvotro.app.stubs

import java.security.MessageDigest
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.json.JSONObject

class UpdatesStub {
    var packageName = "org.belvotro.app"
    var versionCode = 104L
    var versionName = "0.1.103"
    /** The release file; by default placeholder bytes, not an installable APK. */
    var apk: ByteArray = ByteArray(64 * 1024) { ((it * 31 + it / 251) and 0xff).toByte() }
    /** When set, the download serves these bytes instead of [apk] (e.g. a tampered copy). */
    var served: ByteArray? = null
    var downloads = 0

    fun release(): JSONObject = JSONObject().put("package_name", packageName).put("version_code", versionCode)
        .put("version_name", versionName).put("size", apk.size.toLong()).put("sha256", sha256(apk))
        .put("url", "${StubServer.UPDATES}/downloads/typeless.apk")

    /** Serves a copy of [apk] with its last byte changed: same size, other SHA-256. */
    fun serveMismatch() { served = apk.copyOf().also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() } }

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
