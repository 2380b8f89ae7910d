/*
 * Runs one realtime conversation turn over a WebSocket. open checks the configured https origin
 * and deployment compatibility, connects, sends "start", and waits up to 15 s for "ready". send
 * streams PCM chunks, and finish sends "stop" once and waits up to 85 s for "result". The listener
 * callbacks, fail and cancel share volatile flags and two deferreds: closed ends further handling,
 * failure keeps the first error, and released lets the network teardown run once. Each public step
 * re-checks that server, token, auth mode, account and app entry still match the snapshot.
 */
package org.belvotro.app

import java.net.URI
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString.Companion.toByteString
import org.json.JSONArray
import org.json.JSONObject

/**
 * One realtime conversation turn over a WebSocket: audio of the speaker in turnLanguage goes up,
 * partial transcripts come back through onPartial, and finish returns the translated turn.
 */
internal class LiveConversationClient(
    private val settings: AppSettings,
    private val options: RecordingOptions,
    private val id: String,
    private val languageA: String,
    private val languageB: String,
    private val onPartial: (String) -> Unit,
    private val client: OkHttpClient = defaultClient(),
    private val turnLanguage: String,
    private val includeAudio: Boolean = false,
) {
    companion object {
        /**
         * A read timeout of 0 disables it, so a silent socket is not dropped between messages. The
         * 20 s pings keep the connection checked, and redirects are never followed.
         */
        private fun defaultClient(): OkHttpClient {
            return OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(0, TimeUnit.SECONDS)
                .pingInterval(20, TimeUnit.SECONDS)
                .followRedirects(false)
                .followSslRedirects(false)
                .build()
        }
    }

    // Snapshot of the connection identity, compared against live settings by requireIdentity.
    private val identity = listOf(settings.server, settings.token, settings.authMode, settings.accountId)
    /**
     * Fetches origin/v1/deployment with a 5 s call timeout and reads at most 4097 bytes. If the
     * decoded text exceeds 4096 characters, or is not JSON, the channel passed on is null.
     */
    private val deployment = DeploymentGuard { origin ->
        client.newCall(Request.Builder().url("$origin/v1/deployment").build()).apply {
            timeout().timeout(5, TimeUnit.SECONDS)
        }.execute().use { response ->
            DeploymentResponse(
                response.code,
                response.body?.byteStream()?.use { it.readNBytes(4097) }?.toString(Charsets.UTF_8)
                    ?.takeIf { it.length <= 4096 }
                    ?.let { runCatching { JSONObject(it).optString("channel") }.getOrNull() }
            )
        }
    }
    /**
     * ready completes on the server's "ready" message and result on "result". fail makes both
     * throw the same error.
     */
    private val ready = CompletableDeferred<Unit>()
    private val result = CompletableDeferred<ConversationResult>()
    /**
     * socket stays null until newWebSocket returns, and send treats null as provider unavailable.
     */
    @Volatile private var socket: WebSocket? = null
    @Volatile private var closed = false
    @Volatile private var failure: Throwable? = null
    @Volatile private var stopped = false
    /**
     * stopSent lets only one caller send "stop". stopped is the flag onMessage checks before
     * accepting a result.
     */
    private val stopSent = AtomicBoolean(false)
    private val released = AtomicBoolean(false)

    // A change of server, token, auth mode or account, or a lost app entry, tears the turn down.
    private fun requireIdentity() {
        // List equality compares the four values element by element, so changing any one of them
        // counts as a different connection.
        if (identity != listOf(settings.server, settings.token, settings.authMode, settings.accountId) ||
            !AppEntry.allowed(settings)
        ) {
            // cancel runs before the throw, so the socket is torn down even if the caller swallows
            // the exception.
            cancel()
            throw CancellationException("Connection changed")
        }
    }

    suspend fun open() {
        requireIdentity()
        if (identity[0].isBlank()) throw ApiFailure("preview_not_configured")
        val uri = runCatching { URI(identity[0]) }.getOrNull()
        // Only plain https origins are accepted.
        if (uri?.scheme != "https" || uri.host.isNullOrBlank() ||
            uri.userInfo != null || uri.query != null || uri.fragment != null) throw ApiFailure("invalid_server")
        if (settings.hasUnattributedCredentials) throw ApiFailure("public_service_switch_required")
        // The deployment check is a blocking call, so it runs on IO. Identity is checked again
        // afterwards because settings may have changed during the wait.
        withContext(Dispatchers.IO) { deployment.requireCompatible(identity[0]) }
        requireIdentity()
        if (identity[1].isBlank()) throw ApiFailure("missing_token")
        val request = Request.Builder()
            .url("${identity[0].trimEnd('/')}/v1/live-conversations")
            .header("Authorization", "Bearer ${identity[1]}")
            .header("Accept-Language", AppLanguages.getLanguage())
            .build()
        socket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // If cancel or fail already ran before the socket opened, the socket is dropped
                // without sending "start".
                if (closed) {
                    webSocket.cancel()
                    return
                }
                // Any error here goes to fail and ends the turn. That includes an identity change,
                // a JSON error, or send returning false, which trips check.
                runCatching {
                    requireIdentity()
                    val start = JSONObject()
                        .put("type", "start")
                        .put("request_id", id)
                        .put("language_a", languageA)
                        .put("language_b", languageB)
                        .put("source_language", turnLanguage)
                        .put("stt_model", options.realtimeSttModel)
                        .put("model", options.modelId)
                        .put("dictionary", JSONArray(options.dictionary))
                        .put("include_audio", includeAudio)
                        .apply { options.inputReasoningEffort?.let { put("reasoning_effort", it) } }
                        .toString()
                    check(webSocket.send(start))
                }.onFailure { fail(it) }
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                if (closed) return
                runCatching {
                    requireIdentity()
                    // Frames over 100000 characters are rejected before parsing.
                    if (text.length > 100_000) throw ApiFailure("invalid_translation")
                    val message = JSONObject(text)
                    when (message.getString("type")) {
                        "ready" -> ready.complete(Unit)
                        "partial", "transcript" -> {
                            val partial = message.getString("text")
                            // Transcripts over 16000 characters fail the turn instead of reaching
                            // onPartial.
                            if (partial.length > 16_000) throw ApiFailure("invalid_translation")
                            onPartial(partial)
                        }
                        "result" -> {
                            // A final result before stop was sent is a protocol breach.
                            if (!stopped) throw ApiFailure("invalid_translation")
                            val turn = ConversationResult.from(message.getJSONObject("result"), id, languageA, languageB)
                            // closed is set before completing, so onClosing and onClosed from the
                            // normal close handshake are not reported as failures.
                            closed = true
                            result.complete(turn)
                            webSocket.close(1_000, "complete")
                        }
                        "error" -> throw ApiFailure(message.optString("error_code", "provider_error"))
                        else -> throw ApiFailure("invalid_translation")
                    }
                }.onFailure { fail(it) }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                if (!closed) {
                    // Once closed, transport errors are ignored. A 401 maps to "unauthorized"; any
                    // other code, or no response at all, maps to "provider_unavailable" with that
                    // code.
                    fail(ApiFailure(if (response?.code == 401) "unauthorized" else "provider_unavailable", response?.code))
                }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // If the server closes before a result arrives, the turn fails.
                if (!closed) fail(ApiFailure("provider_unavailable"))
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                if (!closed) fail(ApiFailure("provider_unavailable"))
            }
        })
        // The server has 15 seconds to answer start with "ready".
        try {
            // If fail runs during the wait, ready.await throws that failure instead of timing out.
            withTimeout(15_000) { ready.await() }
        } catch (_: TimeoutCancellationException) {
            fail(ApiFailure("provider_timeout"))
            // fail has already torn the connection down, and the caller receives a fresh
            // provider_timeout.
            throw ApiFailure("provider_timeout")
        }
        requireIdentity()
    }

    fun send(bytes: ByteArray) {
        requireIdentity()
        // After fail, the stored error is rethrown. After a normal result, failure is null and
        // provider_unavailable is thrown.
        if (closed || result.isCompleted) throw (failure ?: ApiFailure("provider_unavailable"))
        // Audio chunks are 2 to 24000 bytes of whole 16-bit samples.
        require(bytes.size in 2..24_000 && bytes.size % 2 == 0)
        val sending = socket ?: throw ApiFailure("provider_unavailable")
        // The outgoing queue is capped at 96000 bytes; exceeding it fails the turn.
        if (sending.queueSize() + bytes.size > 96_000 || !sending.send(bytes.toByteString())) {
            fail(ApiFailure("realtime_backpressure"))
            throw ApiFailure("realtime_backpressure")
        }
    }

    suspend fun finish(): ConversationResult {
        requireIdentity()
        failure?.let { throw it }
        // Only the first call sends "stop"; later calls await the same result.
        if (stopSent.compareAndSet(false, true)) {
            stopped = true
            val sent = socket?.send(JSONObject().put("type", "stop").toString()) ?: false
            // If there is no socket or the send fails, fail completes result exceptionally, so the
            // await below throws that failure.
            if (!sent) fail(ApiFailure("provider_unavailable"))
        }
        return try {
            // Identity is re-checked after the result arrives, so a result received after a
            // connection switch is discarded.
            withTimeout(85_000) { result.await() }.also { requireIdentity() }
        } catch (_: TimeoutCancellationException) {
            fail(ApiFailure("provider_timeout"))
            throw ApiFailure("provider_timeout")
        }
    }

    // The first failure wins; both deferreds fail so open and finish waiters wake with it.
    private fun fail(error: Throwable) {
        // Once closed, whether by a result, an earlier fail or cancel, later errors are ignored
        // and never overwrite failure.
        if (closed) return
        failure = error
        closed = true
        // Completing an already completed deferred does nothing, so a ready signal that already
        // arrived stays successful.
        ready.completeExceptionally(error)
        result.completeExceptionally(error)
        releaseNetwork(sendCancellation = false)
    }

    fun cancel() {
        // A cancel message is sent only while the turn is still live. After a result or a failure,
        // the socket is cancelled without one.
        val sendCancellation = !closed
        closed = true
        // Cancelling the deferreds makes any open or finish waiter throw CancellationException.
        ready.cancel()
        result.cancel()
        releaseNetwork(sendCancellation)
    }

    // Runs at most once per client, from fail or cancel.
    private fun releaseNetwork(sendCancellation: Boolean) {
        // The first call from fail or cancel wins, and later calls return immediately.
        if (!released.compareAndSet(false, true)) return
        // The teardown is launched in DictationCancellation.scope, so the caller does not wait for
        // it.
        DictationCancellation.scope.launch {
            runCatching {
                // A live turn is ended politely with a cancel message and close code 1000.
                // Otherwise the socket is cut at once.
                if (sendCancellation) socket?.run {
                    send("""{"type":"cancel"}""")
                    close(1_000, "cancelled")
                } else socket?.cancel()
            }
            runCatching { client.connectionPool.evictAll() }
            // After this, the client's dispatcher accepts no new asynchronous calls.
            client.dispatcher.executorService.shutdown()
        }
    }
}
