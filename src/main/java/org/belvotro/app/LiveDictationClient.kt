/*
 * Streams audio to the configured server over a WebSocket for live dictation and reports partial
 * transcripts, drafts and the final result through callbacks. open validates the server URL,
 * credentials and deployment channel, opens the socket, sends a start message from onOpen and
 * suspends until the server answers "ready". Audio then goes out through send or
 * sendWhenAvailable, and finish sends "stop" and awaits the result. Caller threads and OkHttp
 * listener threads share volatile flags and two deferreds. fail and cancel both mark the client
 * closed, settle the deferreds and release the network once.
 */
package org.belvotro.app

import java.net.URI
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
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
 * The callbacks are invoked from OkHttp's WebSocket listener thread, not from the coroutine that
 * called open or finish.
 */
class LiveDictationClient(
    private val settings: AppSettings,
    private val options: RecordingOptions,
    private val id: String,
    private val onPartial: (String) -> Unit,
    private val client: OkHttpClient = defaultClient(),
    private val onReady: (Set<String>) -> Unit = {},
    private val onDraft: (VoiceResult) -> Unit = {},
    private val onDraftStatus: (String) -> Unit = {}
) {
    companion object {
        /**
         * A read timeout of 0 disables it so a quiet socket stays open, pings every 20 seconds
         * keep it alive, and with redirects off a 3xx reply fails rather than being followed.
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

    // Snapshot of the connection settings taken at construction; requireIdentity compares the live
    // settings with it, and index 0 (server) and 1 (token) are used by open.
    private val identity = listOf(settings.server, settings.token, settings.authMode, settings.accountId)
    // Probes origin/v1/deployment with a 5 second call timeout. Reading one byte past the 4096
    // limit lets an oversized body be detected and treated as a null channel, as is a body that is
    // not valid JSON.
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
    // Completed by the "ready" message, completed exceptionally by fail, or cancelled by cancel;
    // result follows the same rules for the "result" message.
    private val ready = CompletableDeferred<Unit>()
    private val result = CompletableDeferred<VoiceResult>()
    @Volatile private var socket: WebSocket? = null
    @Volatile private var closed = false
    @Volatile private var failure: Throwable? = null
    @Volatile private var finalizations: Set<String> = emptySet()
    // Checked against "raw" when the result arrives; finish overwrites it only when the server
    // advertised finalizations.
    @Volatile private var stoppedFinalization = "cleanup"
    @Volatile private var stopped = false
    // Highest draft revision passed to onDraft; starting at 0 means the first accepted revision is
    // 1 or more.
    private var draftRevision = 0
    private var continuous = false
    // Ensures "stop" is sent at most once, so repeated finish calls only await the same result;
    // released does the same for releaseNetwork.
    private val stopSent = AtomicBoolean(false)
    private val released = AtomicBoolean(false)
    // Stays 60 unless the server confirms continuous preview, which sets it to 300.
    @Volatile var maxSeconds = 60
        private set

    // Cancels before throwing so the socket is torn down. Inside a listener callback the exception
    // reaches fail, which returns early because cancel already set closed.
    private fun requireIdentity() {
        if (identity != listOf(settings.server, settings.token, settings.authMode, settings.accountId) ||
            !AppEntry.allowed(settings)
        ) {
            cancel()
            throw CancellationException("Connection changed")
        }
    }

    // Set by open and compared in the "ready" handler and in finish, where a different
    // finalization is rejected.
    private var startFinalization: String? = null

    suspend fun open(
        transcriptEvents: Boolean = false,
        continuousPreview: Boolean = false,
        processPreview: Boolean = true,
        finalization: String? = null,
        channelVerified: Boolean = false
    ) {
        // Only null, "raw" or "cleanup" is accepted; anything else throws IllegalArgumentException
        // before any network work.
        require(finalization == null || finalization in listOf("raw", "cleanup"))
        startFinalization = finalization
        continuous = continuousPreview
        requireIdentity()
        if (identity[0].isBlank()) throw ApiFailure("preview_not_configured")
        val uri = runCatching { URI(identity[0]) }.getOrNull()
        if (uri?.scheme != "https" || uri.host.isNullOrBlank() ||
            uri.userInfo != null || uri.query != null || uri.fragment != null) throw ApiFailure("invalid_server")
        if (settings.hasUnattributedCredentials) throw ApiFailure("public_service_switch_required")
        // The blocking probe runs on the IO dispatcher; callers that verified the channel earlier
        // skip it.
        if (!channelVerified) {
            withContext(Dispatchers.IO) { deployment.requireCompatible(identity[0]) }
        }
        // Checked again because settings may have changed during the probe.
        requireIdentity()
        if (identity[1].isBlank()) throw ApiFailure("missing_token")
        val request = Request.Builder()
            .url("${identity[0].trimEnd('/')}/v1/live-dictations")
            .header("Authorization", "Bearer ${identity[1]}")
            .header("Accept-Language", AppLanguages.getLanguage())
            .build()
        socket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // cancel can run before the handshake completes; the late socket is dropped
                // without sending start.
                if (closed) {
                    webSocket.cancel()
                    return
                }
                // Any error here goes to fail, which completes ready exceptionally, so the await
                // in open throws it.
                runCatching {
                    requireIdentity()
                    val start = JSONObject()
                        .put("type", "start")
                        .put("request_id", id)
                        .put("stt_model", options.realtimeSttModel)
                        .apply {
                            if (finalization != null) put("finalization", finalization)
                            if (transcriptEvents) put("transcript_events", true)
                            if (continuous) {
                                put("continuous", true)
                                put("preview_processing", processPreview)
                            }
                        }
                        .apply { options.inputReasoningEffort?.let { put("reasoning_effort", it) } }
                        .put("model", options.modelId)
                        .put("locale", options.locale)
                        .put("target_language", options.targetLanguage ?: JSONObject.NULL)
                        .put("record_history", options.recordHistory)
                        .put("dictionary", JSONArray(options.dictionary))
                        .put("writing_mode", options.writingMode)
                        .put("tone_style", options.toneStyle)
                        .put("tone_strength", options.toneStrength)
                        .put("tone_examples", JSONArray(options.toneExamples))
                        .toString()
                    // send returns false when the socket is closing or its queue is full; check
                    // turns that into an exception for fail.
                    check(webSocket.send(start))
                }.onFailure { fail(it) }
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                if (closed) return
                runCatching {
                    requireIdentity()
                    // Frames over 100,000 characters are rejected before being parsed.
                    if (text.length > 100_000) throw ApiFailure("invalid_rewrite")
                    val message = JSONObject(text)
                    when (message.getString("type")) {
                        "ready" -> {
                            if (continuous) {
                                // In continuous mode the server must confirm the preview and a
                                // limit of exactly 300 seconds, or the session fails.
                                if (!message.optBoolean("continuous_preview") ||
                                    message.optInt("max_seconds") != 300) {
                                    throw ApiFailure("invalid_rewrite")
                                }
                                maxSeconds = 300
                            }
                            finalizations = parseFinalizations(message)
                            // A requested start finalization must be acknowledged, and "raw"
                            // additionally must be among the advertised finalizations.
                            if (startFinalization != null && !message.optBoolean("start_finalization")) {
                                throw ApiFailure("dictation_update_required")
                            }
                            if (startFinalization == "raw" && "raw" !in finalizations) {
                                throw ApiFailure("dictation_update_required")
                            }
                            onReady(finalizations)
                            // Completed only after all checks and onReady, which resumes the await
                            // in open.
                            ready.complete(Unit)
                        }
                        "draft" -> {
                            if (!continuous) throw ApiFailure("invalid_rewrite")
                            val revision = message.getInt("revision")
                            if (revision <= 0) throw ApiFailure("invalid_rewrite")
                            // Parsed before the revision check, so a malformed draft fails the
                            // session even when its revision is stale.
                            val result = parseVoiceResult(
                                message.getJSONObject("result"),
                                options.targetLanguage,
                                id,
                                options.writingMode
                            )
                            // Only newer revisions are shown, and none once stopped.
                            if (!stopped && revision > draftRevision) {
                                draftRevision = revision
                                onDraft(result)
                            }
                        }
                        "partial", "transcript" -> {
                            val partial = message.getString("text")
                            if (partial.length > 16_000) throw ApiFailure("invalid_rewrite")
                            // Marked for every transcript that arrives after stop was sent.
                            if (message.getString("type") == "transcript" && stopped) {
                                DictationDiagnostics.mark("stop_to_stt")
                            }
                            onPartial(partial)
                        }
                        "result" -> {
                            // A result before stop is a protocol error.
                            if (!stopped) throw ApiFailure("invalid_rewrite")
                            val payload = message.getJSONObject("result")
                            val result = parseVoiceResult(payload, options.targetLanguage, id, options.writingMode)
                            DictationDiagnostics.serverTimings(payload)
                            // A raw result must have text equal to transcript and carry the
                            // realtime-raw-v1 processing version.
                            if (stoppedFinalization == "raw" && (result.text != result.transcript ||
                                    payload.optString("processing_version") != "realtime-raw-v1")) {
                                throw ApiFailure("invalid_rewrite")
                            }
                            // closed is set first so the onClosing and onClosed that follow this
                            // close(1000) do not call fail.
                            closed = true
                            this@LiveDictationClient.result.complete(result)
                            webSocket.close(1_000, "complete")
                        }
                        "draft_status" -> {
                            if (!continuous) throw ApiFailure("invalid_rewrite")
                            val reason = message.getString("reason")
                            if (reason !in listOf("preview_limit", "preview_unavailable")) {
                                throw ApiFailure("invalid_rewrite")
                            }
                            // Status notices are dropped after stop, like drafts.
                            if (!stopped) onDraftStatus(reason)
                        }
                        "error" -> throw ApiFailure(message.optString("error_code", "provider_error"))
                        else -> throw ApiFailure("invalid_rewrite")
                    }
                }.onFailure { fail(it) }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                if (!closed) {
                    // HTTP 401 on the handshake maps to unauthorized and everything else to
                    // provider_unavailable, with the status code attached when there is a
                    // response.
                    fail(
                        ApiFailure(
                            if (response?.code == 401) "unauthorized" else "provider_unavailable",
                            response?.code
                        )
                    )
                }
            }

            // A close that arrives before a result, or before a local cancel or failure, ends the
            // session as provider_unavailable.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                if (!closed) fail(ApiFailure("provider_unavailable"))
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                if (!closed) fail(ApiFailure("provider_unavailable"))
            }
        })
        try {
            // On timeout fail runs first, so the socket is released and later sends throw the
            // stored failure.
            withTimeout(15_000) { ready.await() }
        } catch (_: TimeoutCancellationException) {
            fail(ApiFailure("provider_timeout"))
            throw ApiFailure("provider_timeout")
        }
        requireIdentity()
    }

    fun send(bytes: ByteArray) {
        requireIdentity()
        // Throws the stored failure when there is one, so callers see the original cause.
        if (closed || result.isCompleted) throw (failure ?: ApiFailure("provider_unavailable"))
        // Frames must be 2 to 24,000 bytes with an even byte count; other sizes throw
        // IllegalArgumentException.
        require(bytes.size in 2..24_000 && bytes.size % 2 == 0)
        val sending = socket ?: throw ApiFailure("provider_unavailable")
        // The queue is capped at 96,000 bytes: with 90,000 queued, an 8,000 byte frame makes
        // 98,000 and ends the session as realtime_backpressure.
        if (sending.queueSize() + bytes.size > 96_000 || !sending.send(bytes.toByteString())) {
            fail(ApiFailure("realtime_backpressure"))
            throw ApiFailure("realtime_backpressure")
        }
    }

    // Unlike send, waits in 10 ms steps until the frame fits under the cap, and stops on coroutine
    // cancellation, identity change, failure or close.
    suspend fun sendWhenAvailable(bytes: ByteArray) {
        while (true) {
            currentCoroutineContext().ensureActive()
            requireIdentity()
            failure?.let { throw it }
            if (closed) throw ApiFailure("provider_unavailable")
            val sending = socket ?: throw ApiFailure("provider_unavailable")
            if (sending.queueSize() + bytes.size <= 96_000) break
            delay(10)
        }
        send(bytes)
    }

    // Defaults to the finalization chosen at open, else the one derived from the options.
    suspend fun finish(finalization: String = startFinalization ?: options.effectiveFinalization): VoiceResult {
        requireIdentity()
        failure?.let { throw it }
        require(finalization in listOf("raw", "cleanup"))
        if (startFinalization != null && finalization != startFinalization) {
            throw ApiFailure("invalid_rewrite")
        }
        if (finalization == "raw" && "raw" !in finalizations) {
            throw ApiFailure("dictation_update_required")
        }
        // Only the first call sends stop; stopped makes later drafts and status notices be
        // ignored.
        if (stopSent.compareAndSet(false, true)) {
            stopped = true
            val stop = JSONObject().put("type", "stop")
            if (finalizations.isNotEmpty()) {
                // The requested finalization is used only when writingMode is "cleanup" and no
                // target language is set; for example "raw" with target language "de" is sent as
                // "cleanup".
                stoppedFinalization = if (options.writingMode != "cleanup" ||
                    options.targetLanguage != null) "cleanup" else finalization
                stop.put("finalization", stoppedFinalization)
            }
            // A missing socket or a refused send fails the session, so the await below throws that
            // failure at once.
            val sent = socket?.send(stop.toString()) ?: false
            if (!sent) fail(ApiFailure("provider_unavailable"))
        }
        return try {
            // Identity is checked again after the result arrives, so a settings change during the
            // wait still throws.
            withTimeout(85_000) { result.await() }.also { requireIdentity() }
        } catch (_: TimeoutCancellationException) {
            fail(ApiFailure("provider_timeout"))
            throw ApiFailure("provider_timeout")
        }
    }

    // Only the first error is kept; once closed, later failures are ignored.
    private fun fail(error: Throwable) {
        if (closed) return
        failure = error
        closed = true
        ready.completeExceptionally(error)
        result.completeExceptionally(error)
        releaseNetwork(sendCancellation = false)
    }

    // The cancel message is sent only if the session was still open, so it is skipped after a
    // result or a failure.
    fun cancel() {
        val sendCancellation = !closed
        closed = true
        ready.cancel()
        result.cancel()
        releaseNetwork(sendCancellation)
    }

    // Runs once, on DictationCancellation.scope, so the caller does not wait for the socket work.
    private fun releaseNetwork(sendCancellation: Boolean) {
        if (!released.compareAndSet(false, true)) return
        DictationCancellation.scope.launch {
            runCatching {
                if (sendCancellation) socket?.run {
                    // Tells the server to cancel, then closes normally; a session that already
                    // failed is cancelled outright instead.
                    send("""{"type":"cancel"}""")
                    close(1_000, "cancelled")
                } else socket?.cancel()
            }.onFailure { if (it is Exception) DictationDiagnostics.failure(Stage.IDLE, it) }
            // Closes idle pooled connections, then shuts down the dispatcher's executor, so this
            // OkHttpClient cannot run further calls.
            runCatching { client.connectionPool.evictAll() }
                .onFailure { if (it is Exception) DictationDiagnostics.failure(Stage.IDLE, it) }
            client.dispatcher.executorService.shutdown()
        }
    }
}
