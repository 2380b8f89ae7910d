package org.belvotro.app

import android.os.SystemClock
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.SSLException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

internal class ApiClient(
    private val settings: AppSettings,
    options: RecordingOptions = RecordingOptions.from(settings),
) {
    private val entryIdentity = listOf(settings.server, settings.token, settings.authMode, settings.accountId)
    private val credentialOriginUnknown = settings.hasUnattributedCredentials
    private val authToken = settings.token
    private val serverUrl = settings.server
    private val deployment = DeploymentGuard()
    internal val modelId = options.modelId
    internal val editModelId = options.editModelId
    internal val sttModelId = options.sttModelId
    internal val locale = options.locale
    internal val targetLanguage = options.targetLanguage
    internal val recordHistory = options.recordHistory
    internal val dictionary = options.dictionary
    private val writingOptions = options
    private val connectionLock = Object()
    private val cancellationVersion = AtomicInteger()
    private val voiceInFlight = AtomicBoolean(false)
    private var cancellationSent = false
    private val conversationCancellations = mutableSetOf<String>()

    @Volatile
    private var currentConnection: HttpURLConnection? = null

    @Volatile
    private var voiceCancellationVersion: Int? = null

    @Volatile
    private var voiceDeadlineAt = 0L

    @Volatile
    internal var dictationPrepared = false

    /**
     * Identity is compared as a whole list, so any change to server, token, auth mode or account
     * turns into a cancellation rather than a failure tied to the new account.
     */
    private fun requireCurrentIdentity() {
        if (entryIdentity != listOf(settings.server, settings.token, settings.authMode, settings.accountId)) {
            throw CancellationException("Connection changed")
        }
    }

    internal fun requireEntry() {
        requireCurrentIdentity()
        if (!AppEntry.allowed(settings)) throw ApiFailure("login_required")
    }

    internal fun effortFields(edit: Boolean = false): Map<String, String> =
        (if (edit) writingOptions.editReasoningEffort else writingOptions.inputReasoningEffort)?.let {
            mapOf("reasoning_effort" to it)
        }.orEmpty()

    /**
     * Incrementing the version under connectionLock orders it against connection() registering a
     * new connection: either the connection is already visible here and gets disconnected, or
     * connection() sees the new version and refuses it.
     */
    fun cancel() {
        deployment.cancel()
        synchronized(connectionLock) {
            cancellationVersion.incrementAndGet()
            currentConnection
        }?.disconnect()
    }

    @Throws(ApiFailure::class)
    private suspend fun ensureVoiceActive() {
        coroutineContext.ensureActive()
        requireCurrentIdentity()
        if (SystemClock.elapsedRealtime() >= voiceDeadlineAt)
            throw ApiFailure("provider_timeout", 504)
        if (voiceCancellationVersion != cancellationVersion.get())
            throw CancellationException("Voice input cancelled")
    }

    // Runs one voice request at a time under a shared deadline, retrying transient failures.
    private suspend fun <T> voiceRequest(block: suspend () -> T): T {
        if (!voiceInFlight.compareAndSet(false, true)) throw ApiFailure("busy")
        val version = cancellationVersion.get()
        voiceCancellationVersion = version
        voiceDeadlineAt = SystemClock.elapsedRealtime() + 85_000
        return try {
            val budgetFailureCodes = setOf(
                "provider_budget_exhausted",
                "provider_user_budget_exhausted",
                "provider_budget_unconfirmed",
                "provider_budget_reservation_exceeded",
                "provider_budget_context_required",
            )
            // Checked before each attempt and after each success: a result that arrives after
            // cancel(), after the deadline or after the server, token, auth mode or account
            // changed is discarded rather than returned.
            fun ApiClient.stillCurrent() {
                requireCurrentIdentity()
                if (SystemClock.elapsedRealtime() >= voiceDeadlineAt)
                    throw ApiFailure("provider_timeout", 504)
                if (cancellationVersion.get() != version) throw CancellationException("Voice input cancelled")
            }
            // Cancellations, TLS errors and budget failures never retry; a 429 "busy" does, as do
            // 502/503/504 and plain I/O errors.
            fun ApiClient.retryable(error: Exception, failure: ApiFailure?) =
                when {
                    error is CancellationException || error is SSLException -> false
                    failure?.code in budgetFailureCodes -> false
                    failure?.code == "busy" && failure?.httpStatus == 429 -> true
                    else -> failure?.httpStatus in listOf(502, 503, 504) || error is IOException
                }
            var attempt = 0
            coroutineScope {
                val watchdogActive = AtomicBoolean(true)
                // Drops the open connection once the voice deadline has passed.
                val watchdog = launch(Dispatchers.Default, CoroutineStart.UNDISPATCHED) {
                    while (watchdogActive.get()) {
                        val remaining = voiceDeadlineAt - SystemClock.elapsedRealtime()
                        if (remaining <= 0L) {
                            synchronized(connectionLock) { currentConnection }?.disconnect()
                            break
                        }
                        delay(remaining)
                    }
                }
                try {
                    // At most three attempts in total; attempt == 2 below stops the third failure
                    // from scheduling another.
                    while (attempt < 3) {
                        currentCoroutineContext().ensureActive()
                        stillCurrent()
                        try {
                            val result = block()
                            currentCoroutineContext().ensureActive()
                            stillCurrent()
                            return@coroutineScope result
                        } catch (error: Exception) {
                            currentCoroutineContext().ensureActive()
                            val failure = error as? ApiFailure
                            // A 401 is rethrown at once: retrying with the same credentials cannot
                            // succeed.
                            if (error is CancellationException || failure?.httpStatus == 401) throw error
                            stillCurrent()
                            // Retry-After is honoured only up to 2 s; a missing header waits 1 s.
                            // For example, a 503 with Retry-After 5 is thrown immediately, and a
                            // retry whose wait would end at or past the 85 s deadline is also
                            // given up.
                            val delaySeconds = failure?.retryAfterSeconds ?: 1
                            val deadline = SystemClock.elapsedRealtime() + delaySeconds.coerceAtLeast(1) * 1_000L
                            if (!retryable(error, failure) || attempt == 2 || delaySeconds > 2 ||
                                deadline >= voiceDeadlineAt
                            ) {
                                throw error
                            }
                            delay(delaySeconds.coerceAtLeast(1) * 1_000L)
                            attempt++
                        }
                    }
                    // Only reached if the loop ends without returning or throwing, which the
                    // attempt == 2 check rules out.
                    error("unreachable")
                } finally {
                    // Stops the watchdog before the slot is released, so it cannot disconnect a
                    // connection belonging to the next voice request.
                    watchdogActive.set(false)
                    watchdog.cancel()
                }
            }
        } finally {
            // Zero marks "no voice request active", which connection() and read() use to fall back
            // to the fixed 85 s timeout.
            voiceDeadlineAt = 0L
            voiceCancellationVersion = null
            voiceInFlight.set(false)
        }
    }

    @Synchronized
    fun cancelDictation(id: String): Job? {
        // The id is placed directly into the URL path, so it is limited to 8–80 characters from a
        // URL-safe set; anything else throws IllegalArgumentException.
        require(id.matches(Regex("[A-Za-z0-9_-]{8,80}")))
        // Only one cancel is sent per client; later calls return null instead of another Job.
        if (cancellationSent) return null
        cancellationSent = true
        // Untracked so cancel() does not drop it, and wrapped in runCatching so a failed cancel
        // never reaches the caller.
        return DictationCancellation.scope.launch {
            runCatching {
                // The path follows the mode this client was built for, so the cancel goes to the
                // same resource family the request was sent to.
                val cancelPath = when {
                    writingOptions.writingAssist -> "/v1/writing-assists/"
                    writingOptions.command -> "/v1/commands/"
                    writingOptions.voiceEditTarget != null -> "/v1/voice-edits/"
                    else -> "/v1/dictations/"
                }
                val connection = connection(
                    cancelPath + id + "/cancel",
                    authenticated = true,
                    baseUrl = serverUrl,
                    tracked = false,
                )
                connection.connectTimeout = 5_000
                connection.readTimeout = 5_000
                try {
                    connection.requestMethod = "POST"
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json")
                    // Two bytes, the length of "{}".
                    connection.setFixedLengthStreamingMode(2)
                    connection.outputStream.use { it.write("{}".toByteArray(Charsets.UTF_8)) }
                    read(connection)
                } finally {
                    connection.disconnect()
                }
            }
        }
    }

    @Synchronized
    fun cancelConversation(id: String): Job? {
        require(id.matches(Regex("[A-Za-z0-9_-]{8,80}")))
        // Each conversation id is cancelled at most once; a repeat returns null.
        if (!conversationCancellations.add(id)) return null
        return DictationCancellation.scope.launch {
            runCatching {
                val connection = connection(
                    "/v1/conversations/$id/cancel",
                    authenticated = true,
                    baseUrl = serverUrl,
                    tracked = false,
                )
                connection.connectTimeout = 5_000
                connection.readTimeout = 5_000
                try {
                    connection.requestMethod = "POST"
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json")
                    connection.setFixedLengthStreamingMode(2)
                    connection.outputStream.use { it.write("{}".toByteArray(Charsets.UTF_8)) }
                    read(connection)
                } finally {
                    connection.disconnect()
                }
            }
        }
    }

    suspend fun commandsAvailable() = withContext(Dispatchers.IO) {
        requireEntry()
        val connection = connection("/v1/command-capability")
        try {
            read(connection).also {
                if (it.optInt("version") != 1) throw ApiFailure("command_unavailable")
                if (it.optInt("edit_scope_version") != 1) throw ApiFailure("edit_scope_unavailable")
            }
        } finally {
            connection.disconnect()
        }
    }

    suspend fun writingCapability() = withContext(Dispatchers.IO) {
        requireEntry()
        val connection = connection("/v1/writing-capability")
        try {
            read(connection)
        } finally {
            connection.disconnect()
        }
    }

    suspend fun writingAvailable(): Boolean = writingCapability().let {
        it.optInt("version") == 1 && it.optInt("edit_scope_version") == 1 && it.optBoolean("available")
    }

    suspend fun writingQuote(operation: String, target: String, instruction: String) =
        withContext(Dispatchers.IO) {
            requireEntry()
            val body = JSONObject()
                .put("operation", operation)
                .put("quality", "enhanced")
                .put("target_utf16", target.length)
                .put("instruction_utf16", instruction.length)
                .toString().toByteArray(Charsets.UTF_8)
            val connection = connection("/v1/writing-quotes")
            try {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.setFixedLengthStreamingMode(body.size)
                connection.outputStream.use { it.write(body) }
                read(connection)
            } finally { connection.disconnect() }
        }

    suspend fun writingAssist(
        id: String,
        purpose: String,
        target: String,
        version: Int,
        instruction: String? = null,
        file: File? = null,
        previous: String = "",
        requirements: List<String> = emptyList(),
        enhanced: Boolean = false,
    ): WritingAssistResult = withContext(Dispatchers.IO) {
        requireEntry()
        // Exactly one of instruction and file must be given.
        require((instruction == null) != (file == null) && id.matches(Regex("[A-Za-z0-9_-]{8,80}")))
        // The boundary is built from the validated id, whose characters are multipart-safe.
        val boundary = "belvotro-writing-$id"
        val fields = buildMap {
            put("request_id", id)
            put("idempotency_key", id)
            put("operation_version", version.toString())
            put("purpose", purpose)
            put("quality", if (enhanced) "enhanced" else "default")
            put("target", target)
            put("edit_scope_version", "1")
            put("target_scope", writingOptions.targetScope)
            put("previous_candidate", previous)
            put("requirements", JSONArray(requirements).toString())
            put("locale", locale)
            put("stt_model", sttModelId)
            instruction?.let { put("instruction", it) }
        }
        val preamble = buildString {
            for ((name, value) in fields) {
                append("--$boundary\r\n")
                append("Content-Disposition: form-data; name=\"$name\"\r\n\r\n$value\r\n")
            }
            if (file != null) append(
                "--$boundary\r\n" +
                    "Content-Disposition: form-data; name=\"audio\"; filename=\"writing.wav\"\r\n" +
                    "Content-Type: audio/wav\r\n\r\n"
            )
        }.toByteArray(Charsets.UTF_8)
        // With audio, the CRLF ends the file part before the closing boundary; without it, the
        // last field already ended with CRLF.
        val ending = ((if (file == null) "" else "\r\n") + "--$boundary--\r\n").toByteArray(Charsets.UTF_8)
        val connection = connection("/v1/writing-assists")
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            // Fixed-length streaming needs the exact total up front: preamble, file bytes and
            // ending must add up to what is written below.
            connection.setFixedLengthStreamingMode(preamble.size + (file?.length() ?: 0L) + ending.size)
            connection.outputStream.use { out ->
                out.write(preamble)
                file?.inputStream()?.use { it.copyTo(out) }
                out.write(ending)
            }
            WritingAssistResult.parse(read(connection), id)
        } finally { connection.disconnect() }
    }

    suspend fun command(
        id: String,
        file: File? = null,
        instruction: String? = null,
        target: String = writingOptions.commandTarget,
        reference: String = writingOptions.commandReference,
    ) = withContext(Dispatchers.IO) {
        voiceRequest {
            commandRequest(file, instruction, id, target, this@ApiClient)
        }
    }

    suspend fun commandItems(kind: String, query: String = ""): List<JSONObject> = withContext(Dispatchers.IO) {
        loadCommandItems(kind, this@ApiClient, query)
    }

    suspend fun saveCommandItem(kind: String, id: String?, body: JSONObject): JSONObject = withContext(Dispatchers.IO) {
        saveCommandItemRequest(kind, id, this@ApiClient, body)
    }

    suspend fun deleteCommandItem(kind: String, id: String, version: Int) {
        withContext(Dispatchers.IO) { deleteCommandItemRequest(kind, id, version, this@ApiClient) }
    }

    suspend fun voiceEditsAvailable(): Boolean = withContext(Dispatchers.IO) {
        requireEntry()
        val connection = connection("/v1/voice-edit-capability")
        try {
            read(connection).let {
                it.optBoolean("available") && it.optInt("version") == 1 &&
                    it.optInt("edit_scope_version") == 1 && it.optString("offset_unit") == "utf16" &&
                    it.optInt("max_target_utf16") == 8000
            }
        } finally {
            connection.disconnect()
        }
    }

    suspend fun voiceEdit(target: String, id: String, file: File? = null, instruction: String? = null) =
        withContext(Dispatchers.IO) {
            voiceRequest {
                voiceEditRequest(file, instruction, target, id, this@ApiClient)
            }
        }

    suspend fun conversation(
        file: File,
        id: String,
        languageA: String,
        languageB: String,
        sourceLanguage: String? = null,
    ) = withContext(Dispatchers.IO) {
        voiceRequest {
            conversationRequest(id, languageA, languageB, sourceLanguage, this@ApiClient, file)
        }
    }

    suspend fun conversationDirection(
        id: String,
        sourceLanguage: String,
        languageA: String,
        languageB: String,
    ) = withContext(Dispatchers.IO) {
        voiceRequest {
            conversationDirectionRequest(id, languageA, languageB, sourceLanguage, this@ApiClient)
        }
    }

    private fun connection(
        path: String,
        authenticated: Boolean = true,
        baseUrl: String = serverUrl,
        tracked: Boolean = true,
    ): HttpURLConnection {
        // These paths, plus any ".../direction" path, need a valid entry before a connection is
        // opened.
        val paidRequest = path in listOf(
            "/v1/rewrites",
            "/v1/dictations",
            "/v1/comparisons",
            "/v1/conversations",
            "/v1/voice-edits",
            "/v1/model-lab/audio",
            "/v1/commands",
        ) || path.endsWith("/direction")
        if (paidRequest) requireEntry()
        if (authenticated && credentialOriginUnknown) throw ApiFailure("public_service_switch_required")
        if (baseUrl.isBlank()) {
            throw ApiFailure("preview_not_configured")
        }
        val server = runCatching { URI(baseUrl) }.getOrNull()
        // Only https with a host is accepted, and no user info, query or fragment, so the path
        // appended below always lands on that host.
        if (server?.scheme != "https" || server.host.isNullOrBlank() ||
            server.userInfo != null || server.query != null || server.fragment != null
        ) throw ApiFailure("invalid_server")
        deployment.requireCompatible(baseUrl)
        if (authenticated && authToken.isBlank()) {
            throw ApiFailure("missing_token")
        }
        // A trailing slash is trimmed so the base and a path starting with "/" do not join with a
        // double slash.
        val connection = (URL(baseUrl.trimEnd('/') + path).openConnection() as HttpURLConnection)
        if (tracked) {
            // Registers the connection so cancel() can drop it; refuses it if a voice request was cancelled.
            synchronized(connectionLock) {
                currentConnection = connection
                // The connection is stored before this check, so a cancel() that arrives
                // afterwards can still disconnect it.
                if (voiceCancellationVersion != null && voiceCancellationVersion != cancellationVersion.get()) {
                    connection.disconnect()
                    throw CancellationException("Voice input cancelled")
                }
            }
        }
        // During a voice request, both timeouts are capped by the time left until the deadline,
        // clamped to 1–85000 ms; for example, 12 s left gives a read timeout of 12000 and a
        // connect timeout of 12000.
        val timeout = if (tracked && voiceDeadlineAt != 0L) {
            (voiceDeadlineAt - SystemClock.elapsedRealtime()).coerceIn(1L, 85_000L).toInt()
        } else 85_000
        connection.connectTimeout = timeout.coerceAtMost(15_000)
        connection.readTimeout = timeout
        // Redirects are not followed, so requests and the bearer token cannot be sent off to
        // another host.
        connection.instanceFollowRedirects = false
        connection.setRequestProperty("Accept-Language", AppLanguages.language)
        if (authenticated) connection.setRequestProperty("Authorization", "Bearer $authToken")
        return connection
    }

    private fun read(connection: HttpURLConnection, authenticated: Boolean = true): JSONObject {
        // The read timeout is shortened again right before blocking on the response, because the
        // upload may have used part of the deadline.
        if (connection === currentConnection && voiceDeadlineAt != 0L) {
            connection.readTimeout =
                (voiceDeadlineAt - SystemClock.elapsedRealtime()).coerceIn(1L, 85_000L).toInt()
        }
        val status = connection.responseCode
        val stream = if (status in 200..299) connection.inputStream else connection.errorStream
        // An absent body reads as "{}", so a status without a body still parses.
        val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: "{}"
        // Checked after the response: a reply that arrives after the account changed is turned
        // into a cancellation and never used.
        if (authenticated) requireCurrentIdentity()
        if (status !in 200..299) {
            val code = runCatching { JSONObject(text).optString("error_code", "server_error") }
                .getOrDefault("server_error")
            val retryAfter = connection.getHeaderField("Retry-After")
                ?.toIntOrNull()?.takeIf { it in 0..3600 }
            val failure = ApiFailure(code, status, retryAfter)
            // Failures are only recorded against the entry if the identity is still the one this
            // client was built with.
            if (authenticated && entryIdentity == listOf(settings.server, settings.token, settings.authMode, settings.accountId)) {
                AppEntry.failure(settings, failure)
            }
            throw failure
        }
        return JSONObject(text)
    }

    suspend fun check(): Boolean = withContext(Dispatchers.IO) {
        val connection = connection("/v1/readiness")
        try {
            read(connection).getString("status") == "ready"
        } finally { connection.disconnect() }
    }

    suspend fun bootstrap() {
        withContext(Dispatchers.IO) {
            val connection = connection(
                "/v1/bootstrap",
                authenticated = false,
                baseUrl = "https://voice-service.example",
            )
            try {
                val data = read(connection, authenticated = false)
                val server = URI(data.getString("server_url"))
                val token = data.getString("api_token")
                // The bootstrap response gets the same URL checks as a configured server, and a
                // blank token is rejected too.
                if (server.scheme != "https" || server.host.isNullOrBlank() || token.isBlank() ||
                    server.userInfo != null || server.query != null || server.fragment != null
                ) {
                    throw ApiFailure("invalid_server")
                }
                deployment.requireCompatible(server.toString())
                // Settings are applied on the main thread.
                withContext(Dispatchers.Main) { bootstrapApply(this@ApiClient, server, token) }
            } finally {
                connection.disconnect()
            }
        }
    }

    suspend fun rewrite(text: String, id: String = UUID.randomUUID().toString()) = withContext(Dispatchers.IO) {
        rewriteRequest(id, text, this@ApiClient)
    }

    internal suspend fun prepareDictation() = withContext(Dispatchers.IO) {
        requireEntry()
        deployment.requireCompatible(serverUrl)
        // Command, voice-edit, writing-assist and non-raw modes need no mode check; only raw
        // dictation needs the server to list "raw" for the "standard" mode.
        if (writingOptions.command || writingOptions.voiceEditTarget != null ||
            writingOptions.writingAssist ||
            writingOptions.effectiveFinalization != "raw"
        ) {
            requireEntry()
            dictationPrepared = true
            return@withContext
        }
        val modes = dictationModes()
        val mode = modes.firstOrNull { it.id == "standard" }
        if (mode?.finalizations?.contains("raw") != true) throw ApiFailure("dictation_update_required")
        // Entry is checked again after the network call, since the account or entry may have
        // changed while it ran.
        requireEntry()
        dictationPrepared = true
    }

    suspend fun dictate(file: File, id: String) = withContext(Dispatchers.IO) {
        voiceRequest { dictateRequest(this@ApiClient, id, file) }
    }

    internal suspend fun get(path: String, authenticated: Boolean = true): JSONObject = withContext(Dispatchers.IO) {
        val connection = connection(path, authenticated = authenticated)
        if (path == "/v1/dictation-modes") connection.readTimeout = 15_000
        try {
            read(connection, authenticated = authenticated)
        } finally { connection.disconnect() }
    }

    suspend fun exportAccountTo(output: OutputStream): Unit = withContext(Dispatchers.IO) {
        val connection = connection("/v1/account/export")
        try {
            // A failed export goes through read() so the server's error code and entry handling
            // apply; the ApiFailure after it is only thrown if read() returns normally.
            if (connection.responseCode !in 200..299) {
                read(connection)
                throw ApiFailure("server_error")
            }
            connection.inputStream.use { it.copyTo(output) }
        } finally {
            connection.disconnect()
        }
    }

    internal suspend fun dictationModes(): List<DictationModeChoice> = parseDictationModes(get("/v1/dictation-modes"))

    suspend fun models(): List<ModelChoice> = withContext(Dispatchers.IO) {
        val connection = connection("/v1/models")
        try {
            read(connection).getJSONArray("models").objects().map(ModelChoice::from)
        } finally {
            connection.disconnect()
        }
    }

    suspend fun modelLabCatalog(): ModelLabCatalog = ModelLabCatalog.from(get("/v1/model-lab/catalog"))

    suspend fun compareAudio(
        file: File,
        id: String,
        models: List<String>,
        rewriteModel: String,
    ): AudioComparisonResult = withContext(Dispatchers.IO) {
        voiceRequest { compareAudioRequest(id, models, rewriteModel, this@ApiClient, file) }
    }

    internal suspend fun post(
        path: String,
        body: JSONObject,
        authenticated: Boolean = true,
    ): JSONObject = withContext(Dispatchers.IO) {
        postRequest(body, this@ApiClient, path, authenticated)
    }

    internal suspend fun put(
        path: String,
        body: JSONObject,
        authenticated: Boolean = true,
    ): JSONObject = withContext(Dispatchers.IO) {
        putRequest(body, this@ApiClient, path, authenticated)
    }

    suspend fun compare(text: String, models: List<String>, id: String = UUID.randomUUID().toString()): ComparisonResult {
        throw ApiFailure("model_lab_disabled")
    }

    suspend fun feedback(runId: String, modelId: String?, reason: String) {
        post(
            "/v1/feedback",
            JSONObject()
                .put("run_id", runId)
                .put("model_id", modelId ?: JSONObject.NULL)
                .put("verdict", if (modelId == null) "none_good" else "preferred")
                .put("reason", reason.take(500)),
        )
    }

    suspend fun summary(): MonitorSummary = withContext(Dispatchers.IO) {
        val connection = connection("/v1/monitoring/summary")
        try {
            MonitorSummary.from(read(connection))
        } finally { connection.disconnect() }
    }

    suspend fun history(language: String, offset: Int): List<HistoryRun> = withContext(Dispatchers.IO) {
        loadHistory(language, this@ApiClient, offset)
    }

    suspend fun deleteRun(id: String) {
        withContext(Dispatchers.IO) { deleteRunRequest(id, this@ApiClient) }
    }

    suspend fun uploadTestRecording(
        id: String,
        file: File,
        metadata: JSONObject,
    ): org.json.JSONObject = withContext(Dispatchers.IO) {
        voiceRequest { uploadTestRecordingRequest(this@ApiClient, id, file, metadata) }
    }

    suspend fun deleteTestRecordingByClientId(id: String) {
        withContext(Dispatchers.IO) {
            voiceRequest { deleteTestRecordingRequest(this@ApiClient, id) }
        }
    }

    private fun parse(body: JSONObject, requestId: String) = parseVoiceResult(body, targetLanguage, requestId, writingOptions.writingMode)
}
