/*
 * Checks that an HTTPS server reports the expected deployment channel before it is used, and
 * remembers the last origin that passed. requireCompatible checks the URL shape, then gets a
 * DeploymentResponse from the injected probe or from probeDeployment (GET /v1/deployment). cancel
 * raises a generation counter and disconnects the registered connection. requireCompatible reads
 * the generation before probing and compares it afterwards, so a cancel during the probe ends in
 * CancellationException.
 */
package org.belvotro.app

import java.net.HttpURLConnection
import java.net.URI
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger

import org.json.JSONObject

class DeploymentGuard(private val channel: String = "stable", private val probe: ((String) -> DeploymentResponse)? = null) {
    /**
     * Volatile so that cancel on another thread sees the connection registered during a
     * synchronized check.
     */
    @Volatile
    private var activeProbe: HttpURLConnection? = null
    private var verifiedOrigin: String? = null
    private val cancellation = AtomicInteger()

    fun cancel() {
        cancellation.incrementAndGet()
        activeProbe?.disconnect()
    }

    @Synchronized
    fun requireCompatible(baseUrl: String) {
        val origin = baseUrl.trimEnd('/')
        if (origin.isBlank())
            throw ApiFailure("preview_not_configured")
        val uri = runCatching { URI(origin) }.getOrNull()
        // An unparseable URL gives a null uri and fails the scheme test; credentials, query or
        // fragment are also rejected.
        if (uri?.scheme != "https" || uri.host.isNullOrBlank() || uri.userInfo != null || uri.query != null || uri.fragment != null)
            throw ApiFailure("invalid_server")
        // Only successes are cached, so a failed origin is probed again on the next call.
        if (verifiedOrigin == origin)
            return
        val generation = cancellation.get()
        // A supplied probe bypasses the HTTP path and its cancellation hook; only the generation
        // check below applies.
        val response = probe?.invoke(origin) ?: probeDeployment(origin) { connection ->
            activeProbe = connection
            // Registration with null, from probeDeployment's finally block, never throws here.
            if (connection != null && generation != cancellation.get()) {
                connection.disconnect()
                throw CancellationException("Channel check canceled")
            }
        }
        if (generation != cancellation.get())
            throw CancellationException("Channel check canceled")
        // A 200 whose body is oversized or not JSON yields a null channel, which never matches.
        val matches = response.status == 200 && response.channel == channel
        // Servers without the deployment endpoint are accepted for the stable channel only.
        val legacyStable = channel == "stable" && response.status == 404
        if (!matches && !legacyStable)
            throw ApiFailure("deployment_mismatch")
        verifiedOrigin = origin
    }
}

private fun probeDeployment(origin: String, register: (HttpURLConnection?) -> Unit): DeploymentResponse {
    val body = (URI(origin + "/v1/deployment").toURL().openConnection() as HttpURLConnection).run {
        try {
            register(this)
            connectTimeout = 5_000
            readTimeout = 5_000
            instanceFollowRedirects = false
            useCaches = false
            // One byte past the limit is read so oversized bodies can be rejected.
            responseCode to if (responseCode == 200) inputStream.use { it.readNBytes(4_097) } else ByteArray(0)
        } finally {
            register(null)
            disconnect()
        }
    }
    // Non-200 bodies are empty, so their JSON parse fails and channel becomes null.
    val channel = body.second.takeIf { it.size <= 4_096 }?.let {
        runCatching { JSONObject(String(it, Charsets.UTF_8)).optString("channel") }.getOrNull()
    }
    return DeploymentResponse(body.first, channel)
}
