/*
 * Wraps the app's HTTPS API: each call opens a connection through connection(), which checks
 * sign-in entry, credentials, server URL and deployment before opening anything, then read() turns
 * the reply into JSON or an ApiFailure. Voice uploads run inside voiceRequest, which allows one at
 * a time per client, gives all attempts one 85-second deadline and retries some transient
 * failures. A watchdog and cancel() both drop the tracked connection, coordinated through
 * connectionLock and a cancellation counter. A snapshot of server, token, auth mode and account is
 * compared with live settings around requests, so work started under old credentials ends as a
 * CancellationException. Top-level helpers build multipart bodies, validate voice replies and map
 * failure codes to user-facing text.
 */
package org.belvotro.app

import android.os.SystemClock
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.net.URLEncoder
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

/**
 * Built from one AppSettings snapshot; options default to RecordingOptions.from(settings), and
 * authenticated requests later recheck that the settings still match what was captured here.
 */
internal class ApiClient(
    internal val settings: AppSettings,
    options: RecordingOptions = RecordingOptions.from(settings),
) {
    /**
     * Server, token, auth mode and account id as seen at construction; requireCurrentIdentity and
     * read() compare this list with the live settings, so a client built for old credentials stops
     * working once any of the four changes.
     */
    internal val entryIdentity = listOf(settings.server, settings.token, settings.authMode, settings.accountId)
    /**
     * Read once; when true, connection() rejects every authenticated request with
     * public_service_switch_required.
     */
    private val credentialOriginUnknown = settings.hasUnattributedCredentials
    /**
     * Token and server are copied, so requests keep using the values the client was built with;
     * the identity check then cancels work if settings move on.
     */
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
    internal val writingOptions = options
    /**
     * Guards currentConnection together with the cancellationVersion bump in cancel(), so cancel()
     * and the registration in connection() cannot miss each other.
     */
    private val connectionLock = Object()
    /**
     * Bumped by each cancel(); a voice request records the value at start and treats any later
     * change as cancellation.
     */
    private val cancellationVersion = AtomicInteger()
    /**
     * True while voiceRequest runs, which makes voice requests exclusive per client.
     */
    private val voiceInFlight = AtomicBoolean(false)
    /**
     * Set by the first cancelDictation call; later calls on the same client send nothing.
     */
    private var cancellationSent = false
    /**
     * Conversation ids already cancelled, so each id gets at most one cancel request.
     */
    private val conversationCancellations = mutableSetOf<String>()

    /**
     * Last tracked connection opened by connection(); volatile so read() can compare against it
     * without taking the lock.
     */
    @Volatile
    private var currentConnection: HttpURLConnection? = null

    /**
     * Cancellation counter captured by the active voiceRequest, or null when none runs.
     */
    @Volatile
    private var voiceCancellationVersion: Int? = null

    /**
     * elapsedRealtime value at which the active voice request runs out of time; zero means no
     * voice request is active, which switches connection() and read() back to fixed timeouts.
     */
    @Volatile
    private var voiceDeadlineAt = 0L

    /**
     * Set to true by prepareDictation once its checks pass; volatile for readers on other threads.
     */
    @Volatile
    internal var dictationPrepared = false

    /**
     * Throws CancellationException rather than ApiFailure, so the voice retry loop rethrows it at
     * once instead of retrying.
     */
    private fun requireCurrentIdentity() {
        if (entryIdentity != listOf(settings.server, settings.token, settings.authMode, settings.accountId)) {
            throw CancellationException("Connection changed")
        }
    }

    /**
     * Identity is checked first, then AppEntry.allowed(settings); a false answer becomes
     * login_required.
     */
    internal fun requireEntry() {
        requireCurrentIdentity()
        if (!AppEntry.allowed(settings)) throw ApiFailure("login_required")
    }

    /**
     * Picks the edit or input effort from the options; a non-null value e yields the single field
     * reasoning_effort=e, and null yields an empty map, so callers can always add the result to
     * their form fields.
     */
    internal fun effortFields(edit: Boolean = false): Map<String, String> =
        (if (edit) writingOptions.editReasoningEffort else writingOptions.inputReasoningEffort)?.let {
            mapOf("reasoning_effort" to it)
        }.orEmpty()

    /**
     * The counter bump and the read of currentConnection happen under connectionLock, while
     * disconnect runs outside the lock on the connection read there.
     */
    fun cancel() {
        deployment.cancel()
        synchronized(connectionLock) {
            cancellationVersion.incrementAndGet()
            currentConnection
        }?.disconnect()
    }

    /**
     * Precondition: call only inside voiceRequest; outside it voiceDeadlineAt is zero, so the
     * deadline check always throws provider_timeout. Checks coroutine cancellation, identity, the
     * shared deadline and whether cancel() ran since the voice request began.
     */
    @Throws(ApiFailure::class)
    internal suspend fun ensureVoiceActive() {
        coroutineContext.ensureActive()
        requireCurrentIdentity()
        if (SystemClock.elapsedRealtime() >= voiceDeadlineAt)
            throw ApiFailure("provider_timeout", 504)
        if (voiceCancellationVersion != cancellationVersion.get())
            throw CancellationException("Voice input cancelled")
    }

    // Runs one voice request at a time under a shared deadline, retrying transient failures.
    internal suspend fun <T> voiceRequest(block: suspend () -> T): T {
        // A second caller while one is running fails with busy at once; it does not wait.
        if (!voiceInFlight.compareAndSet(false, true)) throw ApiFailure("busy")
        // The counter value now is what later checks compare with; any cancel() after this point
        // ends the request.
        val version = cancellationVersion.get()
        voiceCancellationVersion = version
        // One 85-second budget covers every attempt and back-off together, measured on the
        // monotonic elapsedRealtime clock.
        voiceDeadlineAt = SystemClock.elapsedRealtime() + 85_000
        return try {
            // Budget failures are never retried, whatever their HTTP status.
            val budgetFailureCodes = setOf(
                "provider_budget_exhausted",
                "provider_user_budget_exhausted",
                "provider_budget_unconfirmed",
                "provider_budget_reservation_exceeded",
                "provider_budget_context_required",
            )
            // Same checks as ensureVoiceActive, but against the version captured in this call.
            fun ApiClient.stillCurrent() {
                requireCurrentIdentity()
                if (SystemClock.elapsedRealtime() >= voiceDeadlineAt)
                    throw ApiFailure("provider_timeout", 504)
                if (cancellationVersion.get() != version) throw CancellationException("Voice input cancelled")
            }
            // Cancellation and TLS errors are never retried, budget codes never, busy with status
            // 429 always, and otherwise only 502, 503, 504 or any IOException; a
            // provider_budget_exhausted failure with 503 is not retried because the budget branch
            // is tested first.
            fun ApiClient.retryable(error: Exception, failure: ApiFailure?) =
                when {
                    error is CancellationException || error is SSLException -> false
                    failure?.code in budgetFailureCodes -> false
                    failure?.code == "busy" && failure?.httpStatus == 429 -> true
                    else -> failure?.httpStatus in listOf(502, 503, 504) || error is IOException
                }
            var attempt = 0
            // coroutineScope makes the watchdog a child, so the scope cannot return until the
            // watchdog is cancelled in the finally below.
            coroutineScope {
                val watchdogActive = AtomicBoolean(true)
                // Drops the open connection once the voice deadline has passed.
                val watchdog = launch(Dispatchers.Default, CoroutineStart.UNDISPATCHED) {
                    // Started UNDISPATCHED so the loop is running before the first attempt; each
                    // pass sleeps exactly until the deadline and then rechecks the flag.
                    while (watchdogActive.get()) {
                        val remaining = voiceDeadlineAt - SystemClock.elapsedRealtime()
                        if (remaining <= 0L) {
                            // Like cancel(), it reads the connection under the lock and
                            // disconnects outside it; the resulting failure surfaces inside the
                            // current attempt.
                            synchronized(connectionLock) { currentConnection }?.disconnect()
                            break
                        }
                        delay(remaining)
                    }
                }
                try {
                    // At most three attempts, with attempt values 0, 1 and 2; the third is never
                    // retried.
                    while (attempt < 3) {
                        currentCoroutineContext().ensureActive()
                        stillCurrent()
                        try {
                            val result = block()
                            // Even after block returns, the result is discarded if the coroutine,
                            // identity, deadline or cancellation counter changed during the call.
                            currentCoroutineContext().ensureActive()
                            stillCurrent()
                            return@coroutineScope result
                        } catch (error: Exception) {
                            // Rechecking here lets a coroutine cancellation win over whatever
                            // error the dropped connection produced.
                            currentCoroutineContext().ensureActive()
                            val failure = error as? ApiFailure
                            // Cancellations and 401 replies go straight out; a 401 is never
                            // retried.
                            if (error is CancellationException || failure?.httpStatus == 401) throw error
                            stillCurrent()
                            // Falls back to one second when the failure carries no retry-after
                            // value, and a value of 0 is raised to one second below.
                            val delaySeconds = failure?.retryAfterSeconds ?: 1
                            // Example: Retry-After 2 with 30 s left waits 2000 ms and tries again;
                            // Retry-After 3 is thrown at once because delaySeconds exceeds 2;
                            // Retry-After 1 with 800 ms left is thrown because the wait would
                            // reach the deadline.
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
                    error("unreachable")
                } finally {
                    watchdogActive.set(false)
                    watchdog.cancel()
                }
            }
        } finally {
            // Clearing these lets the next voiceRequest start and returns connection() and read()
            // to the fixed 85-second timeouts.
            voiceDeadlineAt = 0L
            voiceCancellationVersion = null
            voiceInFlight.set(false)
        }
    }

    @Synchronized
    fun cancelDictation(id: String): Job? {
        // The id goes straight into the URL path, so it must be 8 to 80 characters from letters,
        // digits, underscore and hyphen.
        require(id.matches(Regex("[A-Za-z0-9_-]{8,80}")))
        if (cancellationSent) return null
        cancellationSent = true
        return DictationCancellation.scope.launch {
            runCatching {
                // The endpoint follows the recording mode, tested in this order: writing assist,
                // command, voice edit, then plain dictation.
                val cancelPath = when {
                    writingOptions.writingAssist -> "/v1/writing-assists/"
                    writingOptions.command -> "/v1/commands/"
                    writingOptions.voiceEditTarget != null -> "/v1/voice-edits/"
                    else -> "/v1/dictations/"
                }
                // Untracked, so neither cancel() nor a voice cancellation drops the cancel request
                // itself, and connection() applies no voice deadline to it.
                val connection = connection(
                    cancelPath + id + "/cancel",
                    authenticated = true,
                    baseUrl = serverUrl,
                    tracked = false,
                )
                // Short 5-second timeouts replace the defaults set by connection().
                connection.connectTimeout = 5_000
                connection.readTimeout = 5_000
                try {
                    connection.requestMethod = "POST"
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json")
                    // The fixed length 2 matches the two bytes of the body.
                    connection.setFixedLengthStreamingMode(2)
                    connection.outputStream.use { it.write("{}".toByteArray(Charsets.UTF_8)) }
                    // read() throws ApiFailure on a non-2xx reply; runCatching swallows that and
                    // any I/O error, so a failed cancel is not reported.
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

    /**
     * Returns the capability JSON only when both version and edit_scope_version equal 1; a missing
     * field reads as 0 through optInt and fails the check.
     */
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

    /**
     * Returns the raw capability JSON; writingAvailable interprets it.
     */
    suspend fun writingCapability() = withContext(Dispatchers.IO) {
        requireEntry()
        val connection = connection("/v1/writing-capability")
        try {
            read(connection)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Missing fields count as false or 0, so a server without this contract answers false.
     */
    suspend fun writingAvailable(): Boolean = writingCapability().let {
        it.optInt("version") == 1 && it.optInt("edit_scope_version") == 1 && it.optBoolean("available")
    }

    /**
     * Sends only the operation and the String.length of target and instruction, which counts
     * UTF-16 units, not the texts themselves.
     */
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
        // Exactly one of instruction or file must be given, and the id must be 8 to 80 URL-safe
        // characters; require throws IllegalArgumentException otherwise.
        require((instruction == null) != (file == null) && id.matches(Regex("[A-Za-z0-9_-]{8,80}")))
        // The id makes the multipart boundary unique per request.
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
        // Each field becomes one form-data part; with a file, the audio part header comes last so
        // the file bytes follow it directly.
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
        // With a file, the leading CRLF ends the audio bytes before the closing boundary; without
        // one, the last field already ended in CRLF.
        val ending = ((if (file == null) "" else "\r\n") + "--$boundary--\r\n").toByteArray(Charsets.UTF_8)
        // Tracked, so cancel() can drop it, but it runs outside voiceRequest: timeouts are the
        // fixed defaults and failures are not retried.
        val connection = connection("/v1/writing-assists")
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            // The declared length must equal preamble, file and ending exactly; with no file the
            // middle term is 0.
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
        // Runs inside voiceRequest, so it shares the single-flight rule, the 85-second deadline
        // and the retry policy, as do the other voice uploads below.
        voiceRequest {
            commandRequest(file, instruction, id, target, reference)
        }
    }

    suspend fun commandItems(kind: String, query: String = ""): List<JSONObject> = withContext(Dispatchers.IO) {
        loadCommandItems(kind, query)
    }

    suspend fun saveCommandItem(kind: String, id: String, body: JSONObject): JSONObject = withContext(Dispatchers.IO) {
        saveCommandItemRequest(kind, id, body)
    }

    suspend fun deleteCommandItem(kind: String, id: String, version: Int) {
        withContext(Dispatchers.IO) { deleteCommandItemRequest(kind, id, version) }
    }

    suspend fun voiceEditsAvailable(): Boolean = withContext(Dispatchers.IO) {
        requireEntry()
        val connection = connection("/v1/voice-edit-capability")
        try {
            read(connection).let {
                // The server must advertise exactly this contract: available, both versions 1,
                // offset_unit utf16 and max_target_utf16 equal to 8000; any difference reads as
                // unavailable.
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
                voiceEditRequest(file, instruction, target, id)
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
            conversationRequest(id, languageA, languageB, sourceLanguage, file)
        }
    }

    suspend fun conversationDirection(
        id: String,
        sourceLanguage: String,
        languageA: String,
        languageB: String,
    ) = withContext(Dispatchers.IO) {
        voiceRequest {
            conversationDirectionRequest(id, languageA, languageB, sourceLanguage)
        }
    }

    /**
     * Every request passes these checks before a socket opens, then gets its timeouts and headers
     * here.
     */
    internal fun connection(
        path: String,
        authenticated: Boolean = true,
        baseUrl: String = serverUrl,
        tracked: Boolean = true,
    ): HttpURLConnection {
        // Paid paths must match exactly, so a path with a query or extra segment is not in the
        // list; any path ending in /direction also counts.
        val paidRequest = path in listOf(
            "/v1/rewrites",
            "/v1/dictations",
            "/v1/comparisons",
            "/v1/conversations",
            "/v1/voice-edits",
            "/v1/model-lab/audio",
            "/v1/commands",
        ) || path.endsWith("/direction")
        // Paid requests require sign-in entry even when the caller did not check it.
        if (paidRequest) requireEntry()
        if (authenticated && credentialOriginUnknown) throw ApiFailure("public_service_switch_required")
        if (baseUrl.isBlank()) {
            throw ApiFailure("preview_not_configured")
        }
        // A URL that fails to parse becomes null and then fails the https test.
        val server = runCatching { URI(baseUrl) }.getOrNull()
        // Requires https, a host, and no user info, query or fragment; a plain https URL with a
        // path passes, while http, an embedded user name, a query or a fragment throws
        // invalid_server.
        if (server?.scheme != "https" || server.host.isNullOrBlank() ||
            server.userInfo != null || server.query != null || server.fragment != null
        ) throw ApiFailure("invalid_server")
        deployment.requireCompatible(baseUrl)
        // Checked after URL validation, so an invalid server is reported before a missing token.
        if (authenticated && authToken.isBlank()) {
            throw ApiFailure("missing_token")
        }
        // trimEnd drops trailing slashes on the base, so the path's leading slash is not doubled.
        val connection = (URL(baseUrl.trimEnd('/') + path).openConnection() as HttpURLConnection)
        if (tracked) {
            // Registers the connection so cancel() can drop it; refuses it if a voice request was cancelled.
            synchronized(connectionLock) {
                currentConnection = connection
                // Registration and this check share the lock with cancel(): either cancel() sees
                // this connection and drops it, or this check sees the bumped counter; outside a
                // voice request the version is null and nothing is refused.
                if (voiceCancellationVersion != null && voiceCancellationVersion != cancellationVersion.get()) {
                    connection.disconnect()
                    throw CancellationException("Voice input cancelled")
                }
            }
        }
        // During a voice request the timeout is the time left before the shared deadline, clamped
        // to 1 to 85000 ms: 40 s left gives read 40000 and connect 15000, and 5 s left gives 5000
        // for both; otherwise read 85000 and connect 15000.
        val timeout = if (tracked && voiceDeadlineAt != 0L) {
            (voiceDeadlineAt - SystemClock.elapsedRealtime()).coerceIn(1L, 85_000L).toInt()
        } else 85_000
        connection.connectTimeout = timeout.coerceAtMost(15_000)
        connection.readTimeout = timeout
        // Redirects are not followed, so a 3xx reply reaches read() as a non-2xx status and
        // becomes an ApiFailure.
        connection.instanceFollowRedirects = false
        connection.setRequestProperty("Accept-Language", AppLanguages.getLanguage())
        // The bearer token is added only for authenticated requests.
        if (authenticated) connection.setRequestProperty("Authorization", "Bearer $authToken")
        return connection
    }

    internal fun read(connection: HttpURLConnection, authenticated: Boolean = true): JSONObject {
        // Only the tracked connection of an active voice request has its read timeout shortened to
        // the time now left, since sending the body used part of the budget.
        if (connection === currentConnection && voiceDeadlineAt != 0L) {
            connection.readTimeout =
                (voiceDeadlineAt - SystemClock.elapsedRealtime()).coerceIn(1L, 85_000L).toInt()
        }
        val status = connection.responseCode
        // Error bodies come from errorStream, which may be null; a null stream reads as an empty
        // JSON object.
        val stream = if (status in 200..299) connection.inputStream else connection.errorStream
        val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: "{}"
        // Identity is checked after the body is read, so a reply that arrives after a sign-out or
        // server change is dropped as a cancellation.
        if (authenticated) requireCurrentIdentity()
        if (status !in 200..299) {
            // error_code comes from the JSON body, or server_error when the body is not JSON or
            // has no code.
            val code = runCatching { JSONObject(text).optString("error_code", "server_error") }
                .getOrDefault("server_error")
            // Retry-After is kept only as whole seconds from 0 to 3600; an HTTP date or an
            // out-of-range value becomes null.
            val retryAfter = connection.getHeaderField("Retry-After")
                ?.toIntOrNull()?.takeIf { it in 0..3600 }
            val failure = ApiFailure(code, status, retryAfter)
            // Authenticated failures are reported to AppEntry.failure before they are thrown.
            if (authenticated && entryIdentity == listOf(settings.server, settings.token, settings.authMode, settings.accountId)) {
                AppEntry.failure(settings, failure)
            }
            throw failure
        }
        // A 2xx body that is not a JSON object makes JSONObject throw.
        return JSONObject(text)
    }

    suspend fun check(): Boolean = withContext(Dispatchers.IO) {
        val connection = connection("/v1/readiness")
        try {
            // True only when status is exactly ready; a missing status makes getString throw.
            read(connection).getString("status") == "ready"
        } finally { connection.disconnect() }
    }

    /**
     * Fetches a server URL and API token from the fixed bootstrap service without authentication,
     * applies the same URL rules as connection() plus a non-blank token, checks deployment, then
     * hands both to bootstrapApply on the main thread.
     */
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
                if (server.scheme != "https" || server.host.isNullOrBlank() || token.isBlank() ||
                    server.userInfo != null || server.query != null || server.fragment != null
                ) {
                    throw ApiFailure("invalid_server")
                }
                deployment.requireCompatible(server.toString())
                // bootstrapApply runs on Dispatchers.Main, and only after every check above has
                // passed.
                withContext(Dispatchers.Main) { bootstrapApply(server, token) }
            } finally {
                connection.disconnect()
            }
        }
    }

    /**
     * A fresh random UUID is used as the id unless one is given.
     */
    suspend fun rewrite(text: String, id: String = UUID.randomUUID().toString()) = withContext(Dispatchers.IO) {
        rewriteRequest(id, text)
    }

    internal suspend fun prepareDictation() = withContext(Dispatchers.IO) {
        requireEntry()
        deployment.requireCompatible(serverUrl)
        // Command, voice edit, writing assist and any finalization other than raw skip the mode
        // check.
        if (writingOptions.command || writingOptions.voiceEditTarget != null ||
            writingOptions.writingAssist ||
            writingOptions.effectiveFinalization != "raw"
        ) {
            requireEntry()
            dictationPrepared = true
            return@withContext
        }
        // Plain raw dictation needs the server's standard mode to list raw; otherwise
        // dictation_update_required is thrown.
        val modes = dictationModes()
        val mode = modes.firstOrNull { it.id == "standard" }
        if (mode?.finalizations?.contains("raw") != true) throw ApiFailure("dictation_update_required")
        // Entry is checked again after the network wait, so a sign-out during the fetch leaves
        // dictationPrepared false.
        requireEntry()
        dictationPrepared = true
    }

    suspend fun dictate(file: File, id: String) = withContext(Dispatchers.IO) {
        voiceRequest { dictateRequest(id, file) }
    }

    internal suspend fun get(path: String, authenticated: Boolean = true): JSONObject = withContext(Dispatchers.IO) {
        val connection = connection(path, authenticated = authenticated)
        // The mode list gets a shorter 15-second read timeout than the default.
        if (path == "/v1/dictation-modes") connection.readTimeout = 15_000
        try {
            read(connection, authenticated = authenticated)
        } finally { connection.disconnect() }
    }

    /**
     * Streams the export straight into output without parsing; output is not closed here.
     */
    suspend fun exportAccountTo(output: OutputStream): Unit = withContext(Dispatchers.IO) {
        val connection = connection("/v1/account/export")
        try {
            // A non-2xx reply goes through read(), which throws the server's ApiFailure.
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
            // Each entry of the models array is converted with ModelChoice.from; a missing array
            // makes getJSONArray throw.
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
        voiceRequest { compareAudioRequest(id, models, rewriteModel, file) }
    }

    internal suspend fun post(
        path: String,
        body: JSONObject,
        authenticated: Boolean = true,
    ): JSONObject = withContext(Dispatchers.IO) {
        postRequest(body, path, authenticated)
    }

    internal suspend fun put(
        path: String,
        body: JSONObject,
        authenticated: Boolean = true,
    ): JSONObject = withContext(Dispatchers.IO) {
        putRequest(body, path, authenticated)
    }

    /**
     * Goes through post() directly, not voiceRequest, so there is no shared deadline and no retry.
     */
    suspend fun compare(text: String, models: List<String>, id: String = UUID.randomUUID().toString()): ComparisonResult {
        val body = JSONObject()
            .put("request_id", id)
            .put("idempotency_key", id)
            .put("transcript", text)
            .put("models", JSONArray(models))
            .put("dictionary", JSONArray(dictionary))
            .put("locale", locale)
            .put("record_history", recordHistory)
        // target_language is sent only when a translation target is set.
        targetLanguage?.let { body.put("target_language", it) }
        return ComparisonResult.from(post("/v1/comparisons", body))
    }

    suspend fun feedback(runId: String, modelId: String?, reason: String) {
        // A null modelId records verdict none_good with a JSON null model; otherwise preferred.
        // The reason is cut to 500 characters.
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
        loadHistory(language, offset)
    }

    suspend fun deleteRun(id: String) {
        withContext(Dispatchers.IO) { deleteRunRequest(id) }
    }

    suspend fun uploadTestRecording(
        id: String,
        file: File,
        metadata: JSONObject,
    ): org.json.JSONObject = withContext(Dispatchers.IO) {
        voiceRequest { uploadTestRecordingRequest(file, id, metadata) }
    }

    suspend fun deleteTestRecordingByClientId(id: String) {
        withContext(Dispatchers.IO) {
            // The connection is opened inside voiceRequest, so it is tracked under the voice
            // deadline, and is then handed to deleteTestRecordingRequest.
            voiceRequest { deleteTestRecordingRequest(id, connection("/test-recordings/$id")) }
        }
    }

    private suspend fun postRequest(body: JSONObject, path: String, authenticated: Boolean) =
        jsonRequest("POST", body.toString().toByteArray(Charsets.UTF_8), path, authenticated)

    private suspend fun putRequest(body: JSONObject, path: String, authenticated: Boolean) =
        jsonRequest("PUT", body.toString().toByteArray(Charsets.UTF_8), path, authenticated)

    // Sends a JSON body through the same connection() and read() path as get(); a voice request
    // checks that it is still current before the body goes out.
    private suspend fun jsonRequest(
        method: String,
        data: ByteArray,
        path: String,
        authenticated: Boolean = true,
        voice: Boolean = false,
    ): JSONObject {
        // The connection is opened, and for voice calls checked, before the method and body are
        // set; disconnect runs in finally on every path.
        val connection = connection(path, authenticated = authenticated)
        try {
            if (voice) ensureVoiceActive()
            connection.requestMethod = method
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setFixedLengthStreamingMode(data.size)
            connection.outputStream.use { it.write(data) }
            return read(connection, authenticated = authenticated)
        } finally {
            connection.disconnect()
        }
    }

    // Posts the rewrite request built by rewriteRequest and checks that the reply answers it.
    internal suspend fun encodeVoiceBody(bytes: ByteArray, id: String): VoiceResult =
        parse(jsonRequest("POST", bytes, "/v1/rewrites", voice = true), id)

    // Sends form fields and one WAV file as multipart form data; the length declared up front must
    // equal head, file and tail, so the file must not change size while it is sent.
    internal suspend fun sendWav(
        path: String,
        boundary: String,
        fields: Map<String, String>,
        file: File,
        filename: String,
    ): JSONObject {
        // head ends with the audio part header, so the file bytes follow it directly.
        val head = multipart(boundary, fields.toList(), filename)
        val tail = "\r\n--$boundary--\r\n".toByteArray(Charsets.UTF_8)
        val connection = connection(path)
        try {
            // Checked after the connection is opened and registered, so a cancel between the two
            // still stops the upload before any bytes go out.
            ensureVoiceActive()
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            connection.setFixedLengthStreamingMode(head.size + file.length() + tail.size)
            connection.outputStream.use { out ->
                out.write(head)
                file.inputStream().use { it.copyTo(out) }
                out.write(tail)
            }
            return read(connection)
        } finally {
            connection.disconnect()
        }
    }

    // The id doubles as the multipart boundary, so it is held to the same URL-safe set as the
    // other voice requests.
    private suspend fun dictateRequest(id: String, file: File): VoiceResult {
        require(id.matches(Regex("[A-Za-z0-9_-]{8,80}")))
        // Maps joined with + keep the later value on a duplicate key; target_language appears only
        // when set, reasoning effort only when configured, and writing fields only outside cleanup
        // mode.
        val fields = mapOf(
            "request_id" to id,
            "idempotency_key" to id,
            "stt_model" to sttModelId,
            "model" to modelId,
            "locale" to locale,
            "record_history" to recordHistory.toString(),
            "dictionary" to JSONArray(dictionary).toString(),
            "finalization" to writingOptions.effectiveFinalization,
        ) + targetLanguage?.let { mapOf("target_language" to it) }.orEmpty() + effortFields() +
            writingFields(writingOptions)
        return parse(sendWav("/v1/dictations", "belvotro-dictation-$id", fields, file, "dictation.wav"), id)
    }

    // Pages of 20 runs from the monitoring history; a blank language lists every language.
    private fun loadHistory(language: String, offset: Int): List<HistoryRun> {
        // The language is URL-encoded; a blank one adds no filter, and offset is passed through as
        // given.
        val filter = if (language.isBlank()) "" else "&language=" + URLEncoder.encode(language, "UTF-8")
        val connection = connection("/v1/monitoring/runs?limit=20&offset=$offset$filter")
        try {
            return read(connection).getJSONArray("runs").objects().map(HistoryRun::from)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Validates against this client's target language and writing mode.
     */
    private fun parse(body: JSONObject, requestId: String) = parseVoiceResult(body, targetLanguage, requestId, writingOptions.writingMode)
}

/**
 * One form-data part per field, then the header of the audio part, so the file bytes can follow
 * directly.
 */
internal fun multipart(boundary: String, fields: List<Pair<String, String>>, filename: String = "recording.wav"): ByteArray =
    buildString {
        // Field values are written as given, and the list order becomes the part order.
        fields.forEach { (name, value) ->
            append("--$boundary\r\nContent-Disposition: form-data; name=\"$name\"\r\n\r\n$value\r\n")
        }
        append("--$boundary\r\nContent-Disposition: form-data; name=\"audio\"; filename=\"$filename\"\r\nContent-Type: audio/wav\r\n\r\n")
    }.toByteArray(Charsets.UTF_8)

internal fun parseVoiceResult(
    body: JSONObject,
    targetLanguage: String?,
    expectedRequestId: String? = null,
    writingMode: String = "cleanup",
): VoiceResult {
    // request_id, transcript and final_text must be strings and requires_review a boolean; when an
    // expected id is given, request_id must equal it.
    if (body.opt("request_id") !is String ||
        expectedRequestId != null && body.optString("request_id") != expectedRequestId ||
        body.opt("transcript") !is String ||
        body.opt("final_text") !is String ||
        body.opt("requires_review") !is Boolean
    ) throw ApiFailure("invalid_rewrite")
    // For any mode other than cleanup, the reply must echo writing_mode and operation equal to the
    // mode, include source_text, and carry the requested target_language, null when none was
    // requested.
    if (writingMode != "cleanup" &&
        (body.optString("writing_mode") != writingMode ||
            body.optString("operation") != writingMode ||
            body.opt("source_text") !is String ||
            body.nullableString("target_language") != targetLanguage)
    ) throw ApiFailure("writing_mode_unavailable")
    // For a translation, target_language must match and source_text must be present.
    if (targetLanguage != null &&
        (body.optString("target_language") != targetLanguage || body.opt("source_text") !is String)
    ) throw ApiFailure("invalid_translation")
    // run_id, source_text and target_language may be null; missing model_id or language fall back
    // to optString's empty default.
    return VoiceResult(
        requestId = body.getString("request_id"),
        transcript = body.getString("transcript"),
        text = body.getString("final_text"),
        review = body.getBoolean("requires_review"),
        runId = body.nullableString("run_id"),
        modelId = body.optString("model_id"),
        language = body.optString("language"),
        sourceText = body.nullableString("source_text"),
        targetLanguage = body.nullableString("target_language"),
        writingMode = writingMode,
    )
}

/**
 * cleanup gives no fields; tone gives writing_mode plus style, strength and examples as a JSON
 * array; any other mode gives writing_mode alone.
 */
internal fun writingFields(options: RecordingOptions): Map<String, String> =
    if (options.writingMode == "cleanup") emptyMap() else mapOf("writing_mode" to options.writingMode) +
        if (options.writingMode == "tone") mapOf(
            "tone_style" to options.toneStyle,
            "tone_strength" to options.toneStrength.toString(),
            "tone_examples" to JSONArray(options.toneExamples).toString(),
        ) else emptyMap()

/**
 * Looks up the ApiFailure code first; unknown codes and errors that are not ApiFailure fall
 * through to the status check below.
 */
internal fun friendlyError(error: Throwable): String = when ((error as? ApiFailure)?.code) {
    "unauthorized", "missing_token" -> appText(R.string.ui_check_your_sign_in_or_connection_details_again_21f1)
    "invalid_credentials" -> appText(R.string.ui_sign_in_again_with_your_google_account_35fa)
    "rate_limited" -> appText(R.string.dictation_rate_limited)
    "auth_rate_limited" -> appText(R.string.ui_too_many_sign_in_attempts_try_again_in_one_minute_eb0e)
    "provider_rate_limited" -> appText(R.string.ui_cloud_processing_limit_reached_retry_when_the_limit_4906)
    "insufficient_credits" -> appText(R.string.credits_insufficient)
    "usage_limit_reached" -> appText(R.string.ui_monthly_limit_reached_check_usage_and_plans_on_the_a_07d5)
    "edit_scope_unavailable", "invalid_edit_scope" -> "서버 또는 앱 업데이트가 필요합니다. 범위가 보호되는 텍스트 편집을 사용할 수 없습니다."
    "command_speech_required" -> "명령이 인식되지 않았습니다. 다시 말씀해 주세요."
    "command_unavailable" -> "명령 결과를 확인할 수 없습니다. 다시 시도해 주세요."
    "invalid_command_result" -> "명령 결과를 확인할 수 없습니다. 다시 시도해 주세요."
    "command_trigger_conflict", "command_conflict" -> "다른 기기에서 변경됐거나 호출 문구가 중복됩니다. 최신 내용을 확인해 주세요. 초안은 유지됩니다."
    "account_required" -> "문구·메모·단축 작업 저장에는 계정 로그인이 필요합니다."
    "auth_method_disabled", "oauth_only" -> appText(R.string.ui_only_google_sign_in_is_available_update_the_app_and_a11a)
    "email_rate_limited", "verification_rate_limited" -> appText(R.string.ui_too_many_verification_requests_please_retry_later_7dce)
    "email_unavailable", "email_auth_unavailable", "email_delivery_failed" -> appText(R.string.ui_could_not_send_the_verification_email_please_retry_l_f1f6)
    "invalid_code", "verification_invalid", "invalid_email_code" -> appText(R.string.ui_check_your_verification_code_expired_or_replaced_cod_704a)
    "invalid_verification" -> appText(R.string.ui_check_your_verification_code_expired_or_replaced_cod_704a)
    "invalid_verification_token" -> appText(R.string.ui_email_verification_expired_or_was_already_used_reque_a658)
    "verification_expired", "challenge_expired" -> appText(R.string.ui_verification_expired_request_a_new_code_9fe8)
    "email_verification_required" -> appText(R.string.ui_complete_email_verification_on_the_account_screen_5621)
    "account_link_required" -> appText(R.string.ui_could_not_safely_link_your_existing_and_google_accou_07d3)
    "personal_connection_required" -> appText(R.string.ui_could_not_verify_the_personal_connection_check_tails_e3f7)
    "public_service_switch_required" -> appText(R.string.ui_could_not_verify_the_existing_connection_switch_to_s_5809)
    "account_unavailable" -> appText(R.string.ui_cannot_create_an_account_with_this_email_sign_in_or_32c8)
    "consent_required" -> appText(R.string.ui_review_and_accept_the_latest_policies_on_the_account_5a58)
    "invite_unavailable", "invite_not_found" -> appText(R.string.plans_invite_unavailable)
    "invite_already_registered" -> appText(R.string.plans_invite_already)
    "invite_first_subscription_only" -> appText(R.string.plans_invite_first)
    "realtime_unavailable" -> appText(R.string.dictation_realtime_unavailable)
    "realtime_plan_required", "plan_required" -> appText(R.string.dictation_plan_required)
    "dictation_update_required" -> appText(R.string.dictation_update_required)
    "realtime_backpressure" -> appText(R.string.dictation_slow_connection)
    "busy" -> appText(R.string.dictation_busy)
    "preview_not_configured" -> appText(R.string.preview_not_configured)
    "deployment_mismatch" -> appText(R.string.deployment_mismatch)
    "invalid_audio", "audio_too_long" -> appText(R.string.ui_try_recording_again_recordings_can_be_up_to_60_secon_9322)
    "unsupported_model", "invalid_model" -> appText(R.string.ui_this_model_is_unavailable_check_the_model_list_again_cf7c)
    "invalid_server" -> appText(R.string.ui_could_not_verify_automatic_connection_details_please_06a8)
    "bootstrap_unavailable" -> appText(R.string.ui_automatic_connection_is_being_prepared_please_retry_14fe)
    "google_auth_unavailable", "oauth_not_configured" -> appText(R.string.ui_google_sign_in_is_being_prepared_please_check_again_c882)
    "google_login_failed" -> appText(R.string.ui_could_not_start_google_sign_in_check_google_play_ser_2961)
    "google_login_cancelled" -> appText(R.string.ui_google_sign_in_canceled_22f4)
    "google_account_mismatch", "oauth_account_mismatch" -> appText(R.string.ui_choose_the_google_account_linked_to_your_current_say_c10c)
    "invalid_google_token", "google_invalid_token", "oauth_invalid_token", "google_verification_failed" -> appText(R.string.ui_could_not_verify_google_sign_in_please_start_again_825f)
    "google_challenge_invalid", "invalid_google_challenge" -> appText(R.string.ui_google_authentication_expired_please_start_sign_in_a_83a8)
    "google_challenge_expired", "oauth_challenge_expired", "oauth_challenge_invalid" -> appText(R.string.ui_google_authentication_expired_please_start_sign_in_a_83a8)
    "pending_expired", "conversation_not_found", "conversation_expired" -> appText(R.string.ui_direction_confirmation_expired_start_the_conversatio_4a4e)
    "conversation_conflict", "direction_conflict" -> appText(R.string.ui_this_turn_was_processed_in_another_direction_please_5535)
    "request_cancelled" -> appText(R.string.ui_this_voice_input_was_canceled_please_speak_again_cdfe)
    "history_unavailable", "monitoring_unavailable" -> appText(R.string.ui_could_not_load_history_voice_input_is_still_availabl_f6f8)
    "login_required" -> appText(R.string.ui_sign_in_with_google_on_the_account_screen_f08a)
    "accounts_unavailable" -> appText(R.string.ui_account_features_are_being_prepared_please_retry_lat_2f67)
    "confirmation_required" -> appText(R.string.ui_enter_delete_in_the_account_deletion_confirmation_fi_8301)
    "google_account_required" -> appText(R.string.ui_sign_in_again_with_google_before_deleting_your_accou_868b)
    "export_failed" -> appText(R.string.ui_could_not_save_the_file_choose_a_save_location_again_914b)
    "provider_budget_context_required" -> appText(R.string.launch_processing_preparation)
    "provider_budget_unconfirmed", "provider_budget_reservation_exceeded" -> appText(R.string.launch_processing_preparation)
    "provider_budget_exhausted" -> appText(R.string.launch_service_paused)
    "provider_user_budget_exhausted" -> appText(R.string.launch_account_paused)
    "request_outcome_unknown" -> appText(R.string.launch_outcome_unknown)
    "request_result_unavailable" -> appText(R.string.launch_result_unavailable)
    "invalid_translation" -> appText(R.string.ui_the_translation_could_not_be_verified_so_nothing_was_a67a)
    "invalid_rewrite" -> appText(R.string.ui_the_edited_result_could_not_be_verified_so_nothing_w_939d)
    "writing_mode_unavailable" -> appText(R.string.writing_mode_unavailable)
    "provider_not_configured", "server_not_configured" -> appText(R.string.ui_the_server_needs_voice_processing_configuration_40be)
    "provider_timeout" -> appText(R.string.ui_the_model_response_is_delayed_please_retry_later_022d)
    "provider_error", "provider_unavailable" -> appText(R.string.ui_the_cloud_model_did_not_respond_choose_another_model_6743)
    "invalid_request" -> appText(R.string.ui_check_your_input_9df1)
    else -> when ((error as? ApiFailure)?.httpStatus) {
        // 429 and any 5xx get their own messages; everything else, including a plain IOException
        // with no status, gets the connection message.
        429 -> appText(R.string.ui_too_many_requests_please_retry_later_08cf)
        in 500..599 -> appText(R.string.ui_the_model_response_is_delayed_please_retry_later_022d)
        else -> appText(R.string.ui_could_not_connect_check_your_internet_connection_and_bc6e)
    }
}
