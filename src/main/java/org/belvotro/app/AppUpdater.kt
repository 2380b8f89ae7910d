/*
 * Checks a server for a newer release of the app, downloads the package into the cache, verifies
 * it and builds an intent to install it. latest() fetches a small JSON release record. download()
 * streams the package for that release to a temporary file, verifies it and renames it. verify()
 * compares the file's size, SHA-256, package identity, version and signers with the release and
 * the installed app. Each request first passes the deployment check and is stored in a shared
 * field, so cancel() can disconnect the request that is running.
 */
package org.belvotro.app

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.SystemClock
import androidx.core.content.FileProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONObject

class AppUpdater(
    private val context: Context,
    private val baseUrl: String = "https://updates.example"
) {
    private val deployment = DeploymentGuard()
    /**
     * Only the most recently opened connection is kept; it is written on the IO thread and read by
     * cancel() from any thread, which is why it is volatile.
     */
    @Volatile private var connection: HttpURLConnection? = null

    fun cancel() { connection?.disconnect() }

    /**
     * Rethrows any ApiFailure as an UpdateFailure with the same code, so callers handle one
     * failure type.
     */
    private fun requireDeployment() {
        try { deployment.requireCompatible(baseUrl) } catch (failure: ApiFailure) { throw UpdateFailure(failure.code) }
    }

    private fun open(path: String): HttpURLConnection {
        val root = runCatching { URI(baseUrl) }.getOrNull()
        // The base URL must be https, have a host, and carry no user info, query or fragment.
        if (root == null || root.scheme != "https" || root.host.isNullOrBlank() || root.userInfo != null || root.query != null || root.fragment != null) throw UpdateFailure("invalid_release")
        return (root.resolve(root.path.trimEnd('/') + path).toURL().openConnection() as HttpURLConnection).also {
            connection = it
            it.connectTimeout = 15_000
            it.readTimeout = 30_000
            it.instanceFollowRedirects = false
            it.useCaches = false
            it.setRequestProperty("Cache-Control", "no-cache")
        }
    }

    suspend fun latest(): AppRelease = withContext(Dispatchers.IO) {
        requireDeployment()
        val current = open("/v1/app-release")
        try {
            if (current.responseCode != HttpURLConnection.HTTP_OK) throw UpdateFailure("check_failed")
            // One byte over the limit is read so an oversized body can be detected.
            val body = current.inputStream.use { it.readNBytes(8193) }
            if (body.size > 8192) throw UpdateFailure("invalid_release")
            AppRelease.parse(JSONObject(body.toString(Charsets.UTF_8)))
        } finally { current.disconnect() }
    }

    suspend fun download(release: AppRelease, progress: (Int) -> Unit): File = withContext(Dispatchers.IO) {
        requireDeployment()
        val root = File(context.cacheDir, "updates").apply { mkdirs() }
        // The name holds the version code and hash, so a cached file is reused only for the same
        // release, and even then only after it verifies again; otherwise it is deleted and
        // downloaded anew.
        val target = File(root, "belvotro-${release.code}-${release.sha256}.apk")
        if (target.exists()) try {
            verify(target, release)
            return@withContext target
        } catch (_: UpdateFailure) { target.delete() }
        // The temporary file is in the same directory as the target, and the finally block deletes
        // it; after a successful rename that delete finds nothing.
        val temporary = File.createTempFile("download-", ".part", root)
        val current = open("/downloads/typeless.apk")
        try {
            if (current.responseCode != HttpURLConnection.HTTP_OK) throw UpdateFailure("download_failed")
            val announced = current.contentLengthLong
            // A missing length is reported as -1, and then only the byte counting in the loop
            // limits the size.
            if (announced >= 0 && announced != release.size) throw UpdateFailure("release_changed")
            // The five-minute limit covers the whole download and is checked before each read; a
            // single stalled read is bounded by readTimeout.
            val deadline = SystemClock.elapsedRealtime() + 300_000
            var done = 0L
            current.inputStream.use { input ->
                temporary.outputStream().use { output ->
                    val buffer = ByteArray(65_536)
                    while (true) {
                        currentCoroutineContext().ensureActive()
                        if (SystemClock.elapsedRealtime() > deadline) throw UpdateFailure("download_failed")
                        val count = input.read(buffer)
                        if (count < 0) break
                        done += count
                        // Reading stops at the first chunk that goes past the release size or the
                        // 64 MiB cap, before it is written.
                        if (done > release.size || done > MAX_APK_BYTES) throw UpdateFailure("release_changed")
                        output.write(buffer, 0, count)
                        // Percent done: 25 MiB of a 50 MiB release gives 50. The callback runs on
                        // the IO thread.
                        progress((done * 100 / release.size).toInt())
                    }
                }
            }
            verify(temporary, release)
            if (!temporary.renameTo(target)) throw UpdateFailure("download_failed")
            // Drop older cached update packages.
            root.listFiles()?.filter { it != target && it.name.startsWith("belvotro-") && it.extension == "apk" }?.forEach(File::delete)
            target
        } finally { current.disconnect(); temporary.delete() }
    }

    /**
     * Throws UpdateFailure at the first failed check; the cheap size check comes before hashing
     * the whole file.
     */
    fun verify(file: File, release: AppRelease) {
        if (file.length() != release.size) throw UpdateFailure("release_changed")
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(65_536)
            while (true) {
                val count = input.read(buffer)
                if (count < 0) break
                digest.update(buffer, 0, count)
            }
        }
        // Produces two lowercase hex digits per byte, so release.sha256 matches only if it is also
        // lowercase.
        val actual = digest.digest().joinToString("") { "%02x".format(it.toInt() and 255) }
        if (actual != release.sha256) throw UpdateFailure("release_changed")
        val candidate = context.packageManager.getPackageArchiveInfo(file.path, PackageManager.GET_SIGNING_CERTIFICATES)
            ?: throw UpdateFailure("invalid_apk")
        val current = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
        if (candidate.packageName != context.packageName || candidate.longVersionCode != release.code || candidate.versionName != release.name) throw UpdateFailure("invalid_apk")
        if (candidate.longVersionCode <= current.longVersionCode) throw UpdateFailure("not_newer")
        // The update must be signed by exactly the same signers as the installed app.
        val currentSigners = current.signingInfo?.apkContentsSigners?.toSet().orEmpty()
        val candidateSigners = candidate.signingInfo?.apkContentsSigners?.toSet().orEmpty()
        // An empty set for the installed app is rejected, so two empty sets never count as a
        // match.
        if (currentSigners.isEmpty() || currentSigners != candidateSigners) throw UpdateFailure("wrong_signer")
    }

    fun installer(file: File): Intent {
        // getUriForFile throws if the file is not under a path that this authority's provider
        // exposes; the read grant lets the installer open the content URI.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.updates", file)
        return Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    /**
     * Upper bound on any download, whatever size the release record declares.
     */
    private companion object { const val MAX_APK_BYTES = 64L * 1024 * 1024 }
}
