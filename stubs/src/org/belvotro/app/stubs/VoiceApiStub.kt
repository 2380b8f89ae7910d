// Stands in for the Belvotro voice API (https://voice-server.example, BuildConfig.DEFAULT_SERVER_URL) and
// its bootstrap service (https://voice-service.example/v1/bootstrap): accounts and bearer tokens, Google
// sign-in challenges, policies and consent, credits, dictation modes, rewrites, dictations (multipart
// WAV) and live dictation (WebSocket), all held in memory. Errors answer {"error_code": ...} as ApiClient reads them.
package org.belvotro.app.stubs

import java.security.SecureRandom
import java.time.YearMonth
import java.time.ZoneOffset
import java.util.Locale
import java.util.UUID
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.roundToInt
import kotlin.math.sqrt
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import okio.ByteString
import org.json.JSONArray
import org.json.JSONObject

class VoiceApiStub {
    var policyVersion = "2025-06-01"
    var googleClientId = "belvotro-stub.apps.googleusercontent.com"
    var googleAuthAvailable = true
    var ready = true
    /** The server the bootstrap service hands out. */
    var serverUrl = StubServer.API
    var startingMicrocredits = 10_000_000L

    class Account(val id: String, val email: String, val personal: Boolean, var microcredits: Long) {
        var role = "user"
        var plan = "free"
        var acceptedPolicy: String? = null
        val transactions = mutableListOf<JSONObject>()
    }

    private class Challenge(val secret: String, val nonce: String, val purpose: String, val owner: Account?, val expiresAt: Long)

    /** Accounts by e-mail (bootstrap devices by id), tokens, answered and cancelled request ids. */
    val accounts = mutableMapOf<String, Account>()
    val tokens = mutableMapOf<String, Account>()
    val results = mutableMapOf<String, JSONObject>()
    val cancelled = mutableSetOf<String>()
    private val challenges = mutableMapOf<String, Challenge>()

    /** For tests that skip the sign-in screens: a token for this e-mail's account (created if new). */
    @Synchronized fun issueToken(email: String, consented: Boolean = true): String =
        accounts.getOrPut(email) { newAccount(email, false) }
            .also { if (consented) it.acceptedPolicy = policyVersion }.let(::issue)

    @Synchronized fun serve(c: StubCall): MockResponse {
        if (c.host == "voice-service.example") {
            if (c.path != "/v1/bootstrap") throw StubError(404, "not_found")
            return c.only("GET") {
                val device = newAccount("device-" + random(6), true).also { accounts[it.email] = it }
                jsonResponse(JSONObject().put("server_url", serverUrl).put("api_token", issue(device)))
            }
        }
        val p = c.path
        return when {
            p == "/v1/readiness" -> c.only("GET") { user(c); jsonResponse(JSONObject().put("status", if (ready) "ready" else "starting")) }
            p == "/v1/auth/options" -> c.only("GET") {
                jsonResponse(JSONObject().put("google_auth_available", googleAuthAvailable).put("google_client_id", googleClientId)
                    .put("methods", JSONArray().put("google")))
            }
            p == "/v1/auth/google/challenge" -> c.only("POST") { challenge(c) }
            p == "/v1/auth/google" -> c.only("POST") {
                val email = takeChallenge(c, "login").second.getString("email")
                val account = accounts.getOrPut(email) { newAccount(email, false) }
                jsonResponse(JSONObject().put("access_token", issue(account)).put("token_type", "bearer").put("account_id", account.id))
            }
            p == "/v1/auth/delete/google" -> c.only("POST") { delete(c) }
            p == "/v1/auth/logout" -> c.only("POST") { user(c); tokens.remove(c.bearer); jsonResponse(JSONObject().put("signed_out", true)) }
            p == "/v1/account" -> c.only("GET") { jsonResponse(profile(user(c))) }
            p == "/v1/policies" -> c.only("GET") { jsonResponse(policies()) }
            p == "/v1/account/consent" -> c.only("POST") { consent(c) }
            p == "/v1/dictation-modes" -> c.only("GET") { jsonResponse(JSONObject().put("modes", modes(user(c)))) }
            p == "/v1/rewrites" -> c.only("POST") { rewrite(c) }
            p == "/v1/dictations" -> c.only("POST") { dictation(c) }
            p.matches(Regex("/v1/dictations/$ID/cancel")) -> c.only("POST") {
                user(c)
                val id = p.split('/')[3]
                cancelled += id
                jsonResponse(JSONObject().put("request_id", id).put("cancelled", id !in results))
            }
            p == "/v1/live-dictations" -> c.only("GET") { MockResponse().withWebSocketUpgrade(LiveDictation(user(c))) }
            else -> areas.firstNotNullOfOrNull { it(c) } ?: throw StubError(404, "not_found")
        }
    }

    /** Further parts of the API, each in its own file; the first that answers a call serves it (null: not mine). */
    val areas = mutableListOf<(StubCall) -> MockResponse?>()
    // AREAS-START (one line each: val x = XApiStub(this).also { areas += it::serve })
    val command = CommandApiStub(this).also { areas += it::serve }
    val conversation = ConversationApiStub(this).also { areas += it::serve }
    val modelLab = ModelLabApiStub(this).also { areas += it::serve }
    val admin = AdminApiStub(this).also { areas += it::serve }
    val account = AccountApiStub(this).also { areas += it::serve }
    val recordings = RecordingApiStub(this).also { areas += it::serve }
    val services = ServicesApiStub(this).also { areas += it::serve }
    // AREAS-END

    internal fun newAccount(email: String, personal: Boolean) =
        Account("acct_" + random(8), email, personal, startingMicrocredits)

    internal fun issue(account: Account) = ("tok_" + random(16)).also { tokens[it] = account }

    internal fun random(bytes: Int) = ByteArray(bytes).also(SecureRandom()::nextBytes).joinToString("") { "%02x".format(it) }

    internal fun user(c: StubCall) = tokens[c.bearer] ?: throw StubError(401, "unauthorized")

    internal fun consentRequired(a: Account) = !a.personal && a.acceptedPolicy != policyVersion

    internal fun realtimeEntitled(a: Account) = a.personal || a.plan != "free"

    /** The caller of a paid path: signed in and consented to the current policies. */
    internal fun payer(c: StubCall) = user(c).also { if (consentRequired(it)) throw StubError(403, "consent_required") }

    internal fun requestId(id: String) = id.takeIf { it.matches(Regex(ID)) } ?: throw StubError(400, "invalid_request")

    internal fun charge(a: Account, microcredits: Long, reason: String, model: String, id: String) {
        if (!a.personal) {
            if (a.microcredits < microcredits) throw StubError(402, "insufficient_credits")
            a.microcredits -= microcredits
        }
        a.transactions += JSONObject().put("kind", "charge").put("amount_microcredits", microcredits).put("reason", reason)
            .put("model", model).put("request_id", id).put("created_at", System.currentTimeMillis() / 1000)
    }

    internal fun profile(a: Account) = JSONObject().put("id", a.id).put("email", a.email).put("personal", a.personal)
        .put("role", a.role).put("is_admin", modelLab.policyRole(a) == "operator").put("plan", a.plan)
        .put("consent_required", consentRequired(a)).put("policy_version", policyVersion)
        .put("accepted_policy_version", a.acceptedPolicy ?: JSONObject.NULL)
        .put("credits", JSONObject().put("status", if (a.personal) "exempt" else "active").put("enabled", true)
            .put("available_microcredits", a.microcredits).put("reserved_microcredits", 0)
            .put("monthly_grant_microcredits", startingMicrocredits).put("expiring_microcredits", a.microcredits)
            .apply { val (start, renewal) = month(); put("next_renewal_at", renewal).put("period", JSONObject().put("starts_at", start).put("ends_at", renewal)) }
            .put("recent_transactions", JSONArray(a.transactions.takeLast(10).reversed())))

    /** This month's credit period (UTC) as ISO instants: its start and the next renewal; unspent credits expire then. */
    private fun month() = YearMonth.now(ZoneOffset.UTC).let { m ->
        m.atDay(1).atStartOfDay(ZoneOffset.UTC).toInstant().toString() to m.plusMonths(1).atDay(1).atStartOfDay(ZoneOffset.UTC).toInstant().toString()
    }

    private fun policies(): JSONObject {
        fun doc(title: String) = JSONArray().put(JSONObject().put("title", title)
            .put("text", "$title of the Belvotro stand-in server, version $policyVersion."))
        return JSONObject().put("version", policyVersion).put("notice", "Policies in force from $policyVersion.")
            .put("terms", doc("Terms of Service")).put("privacy", doc("Privacy Policy"))
    }

    private fun consent(c: StubCall): MockResponse {
        val a = user(c)
        val b = c.json()
        if (b.optString("policy_version") != policyVersion || !b.optBoolean("accepted_terms") ||
            !b.optBoolean("accepted_privacy") || !b.optBoolean("age_confirmed")
        ) throw StubError(400, "invalid_request")
        a.acceptedPolicy = policyVersion
        return jsonResponse(profile(a))
    }

    private fun challenge(c: StubCall): MockResponse {
        val purpose = c.json().optString("purpose", "login")
        if (purpose != "login" && purpose != "delete") throw StubError(400, "invalid_request")
        val owner = if (purpose == "delete") user(c) else null
        if (!googleAuthAvailable) throw StubError(503, "google_auth_unavailable")
        val id = "ch_" + random(12)
        val challenge = Challenge(random(24), random(16), purpose, owner, System.currentTimeMillis() + 300_000)
        challenges[id] = challenge
        return jsonResponse(JSONObject().put("challenge_id", id).put("challenge_secret", challenge.secret).put("nonce", challenge.nonce)
            .put("client_id", googleClientId).put("purpose", purpose).put("expires_at", challenge.expiresAt / 1000))
    }

    /** Uses up the request's challenge and returns it with the checked Google ID token claims. */
    private fun takeChallenge(c: StubCall, purpose: String): Pair<Challenge, JSONObject> {
        val b = c.json()
        val challenge = challenges.remove(b.optString("challenge_id"))
            ?.takeIf { it.secret == b.optString("challenge_secret") && it.purpose == purpose }
            ?: throw StubError(400, "google_challenge_invalid")
        if (System.currentTimeMillis() > challenge.expiresAt) throw StubError(400, "google_challenge_expired")
        val claims = StubGoogle.verify(b.optString("id_token"), googleClientId, challenge.nonce)
            ?: throw StubError(400, "invalid_google_token")
        return challenge to claims
    }

    private fun delete(c: StubCall): MockResponse {
        val a = user(c)
        if (c.json().optString("confirmation") != "DELETE") throw StubError(400, "confirmation_required")
        val (challenge, claims) = takeChallenge(c, "delete")
        if (challenge.owner !== a || claims.getString("email") != a.email) throw StubError(403, "google_account_mismatch")
        accounts.remove(a.email)
        tokens.values.removeAll { it === a }
        return jsonResponse(JSONObject().put("deleted", true))
    }

    private fun modes(a: Account): JSONArray {
        fun mode(id: String, entitled: Boolean, live: Boolean) = JSONObject().put("id", id).put("available", true)
            .put("entitled", entitled).put("reason", if (entitled) JSONObject.NULL else "plan_required")
            .put("finalizations", JSONArray().put("raw").put("cleanup"))
            .put("continuous_preview", live).put("start_finalization", live)
        return JSONArray().put(mode("standard", true, false)).put(mode("realtime", realtimeEntitled(a), true))
    }

    /** The rewrite rule: whitespace collapsed, first letter capitalised, a final period added. */
    internal fun tidy(text: String) = text.trim().replace(Regex("\\s+"), " ").replaceFirstChar { it.uppercaseChar() }
        .let { if (it.isEmpty() || it.last() in ".!?") it else "$it." }

    /**
     * A body as parseVoiceResult reads it; writing mode and translation are echoed from the request options.
     * With record_history on, the result is kept as a run of [source] in [owner]'s history under its run_id.
     */
    internal fun voiceResult(owner: Account, source: String, id: String, transcript: String, finalText: String, options: JSONObject): JSONObject {
        val mode = options.optString("writing_mode").ifBlank { "cleanup" }
        val target = options.optString("target_language").takeIf { !options.isNull("target_language") && it.isNotBlank() }
        return JSONObject().put("request_id", id).put("transcript", transcript)
            .put("final_text", if (target == null) finalText else "[$target] $finalText").put("requires_review", false)
            .put("run_id", if (options.optBoolean("record_history")) UUID.randomUUID().toString() else JSONObject.NULL)
            .put("model_id", options.optString("model").ifBlank { "luna" })
            .put("language", options.optString("locale").ifBlank { "en" })
            .apply {
                if (mode != "cleanup" || target != null) put("source_text", transcript).put("target_language", target ?: JSONObject.NULL)
                if (mode != "cleanup") put("writing_mode", mode).put("operation", mode)
            }
            .also { if (options.optBoolean("record_history")) modelLab.record(owner, source, it) }
    }

    private fun rewrite(c: StubCall): MockResponse {
        val a = payer(c)
        val b = c.json()
        val id = requestId(b.optString("request_id"))
        results[id]?.let { return jsonResponse(it) }
        if (id in cancelled) throw StubError(409, "request_cancelled")
        val text = b.getString("transcript")
        charge(a, maxOf(10_000L, 100L * text.codePointCount(0, text.length)), "rewrite", b.optString("model"), id)
        return jsonResponse(voiceResult(a, "rewrite", id, text, tidy(text), b).also { results[id] = it })
    }

    private fun dictation(c: StubCall): MockResponse {
        val a = payer(c)
        val (fields, audio) = c.multipart()
        val id = requestId(fields.optString("request_id"))
        results[id]?.let { return jsonResponse(it) }
        if (id in cancelled) throw StubError(409, "request_cancelled")
        val wav = StubAudio.parseWav(audio ?: throw StubError(400, "invalid_audio")) ?: throw StubError(400, "invalid_audio")
        if (wav.seconds > 60) throw StubError(400, "audio_too_long")
        val transcript = wav.transcript()
        charge(a, 50_000L * ceil(wav.seconds).toLong(), "dictation", fields.optString("stt_model"), id)
        val text = if (fields.optString("finalization") == "raw") transcript else tidy(transcript)
        return jsonResponse(voiceResult(a, "dictation", id, transcript, text, fields).also { results[id] = it })
    }

    /** One live dictation socket: start → ready, binary 24 kHz PCM → partials, stop → transcript and result. */
    private inner class LiveDictation(val account: Account) : WebSocketListener() {
        private var start: JSONObject? = null
        private val pcm = Buffer()

        override fun onMessage(webSocket: WebSocket, text: String): Unit = synchronized(this@VoiceApiStub) {
            try {
                val m = JSONObject(text)
                when (m.getString("type")) {
                    "start" -> {
                        if (consentRequired(account)) throw StubError(403, "consent_required")
                        if (!realtimeEntitled(account)) throw StubError(403, "plan_required")
                        requestId(m.optString("request_id"))
                        start = m
                        val continuous = m.optBoolean("continuous")
                        webSocket.send(JSONObject().put("type", "ready").put("finalizations", JSONArray().put("raw").put("cleanup"))
                            .put("start_finalization", m.has("finalization")).put("continuous_preview", continuous)
                            .put("max_seconds", if (continuous) 300 else 60).toString())
                    }
                    "stop" -> {
                        val s = start ?: throw StubError(400, "invalid_request")
                        val id = s.getString("request_id")
                        val audio = StubAudio.Wav(pcm.readByteArray(), 24_000, 1)
                        val transcript = audio.transcript()
                        charge(account, 50_000L * ceil(audio.seconds).toLong(), "realtime", s.optString("stt_model"), id)
                        val raw = m.optString("finalization", s.optString("finalization")) == "raw"
                        val result = voiceResult(account, "realtime", id, transcript, if (raw) transcript else tidy(transcript), s)
                            .put("processing_version", if (raw) "realtime-raw-v1" else "realtime-cleanup-v1")
                        results[id] = result
                        webSocket.send(JSONObject().put("type", "transcript").put("text", transcript).toString())
                        webSocket.send(JSONObject().put("type", "result").put("result", result).toString())
                    }
                    "cancel" -> { start?.let { cancelled += it.getString("request_id") }; webSocket.close(1000, "cancelled") }
                    else -> throw StubError(400, "invalid_request")
                }
            } catch (e: Exception) {
                webSocket.send(JSONObject().put("type", "error").put("error_code", (e as? StubError)?.code ?: "invalid_request").toString())
                webSocket.close(1000, "error")
            }
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString): Unit = synchronized(this@VoiceApiStub) {
            if (start == null) return
            val before = pcm.size / 24_000
            pcm.write(bytes)
            // A partial every half second of audio, from what has arrived so far.
            if (pcm.size / 24_000 > before) webSocket.send(JSONObject().put("type", "partial")
                .put("text", StubAudio.Wav(pcm.snapshot().toByteArray(), 24_000, 1).transcript()).toString())
        }
    }

    private companion object { const val ID = "[A-Za-z0-9_-]{8,80}" }
}

/** Stands in for speech recognition: a "transcript" computed from the audio's length, loudness and pitch. */
object StubAudio {
    class Wav(val pcm: ByteArray, val rate: Int, val channels: Int) {
        private val samples = ShortArray(pcm.size / 2 / channels) { i ->
            val at = i * 2 * channels
            ((pcm[at].toInt() and 0xff) or (pcm[at + 1].toInt() shl 8)).toShort()
        }
        val seconds get() = samples.size.toDouble() / rate

        /**
         * "" for silence, else e.g. "stand-in speech of 1.5 seconds at 440 hertz": the length and pitch (from zero
         * crossings) of the speech, from its first to its last audible sample; the silence around it is not heard.
         */
        fun transcript(): String {
            val first = samples.indexOfFirst { abs(it.toInt()) >= 300 }
            if (first < 0) return ""
            val speech = samples.copyOfRange(first, samples.indexOfLast { abs(it.toInt()) >= 300 } + 1)
            if (sqrt(speech.sumOf { it.toDouble() * it } / speech.size) < 300) return ""
            val seconds = speech.size.toDouble() / rate
            val crossings = (1 until speech.size).count { (speech[it - 1] < 0) != (speech[it] < 0) }
            val hertz = (crossings / 2.0 / seconds / 10).roundToInt() * 10
            return String.format(Locale.ROOT, "stand-in speech of %.1f seconds at %d hertz", seconds, hertz)
        }
    }

    /** Reads a 16-bit PCM RIFF/WAVE file, or null when it is not one. */
    fun parseWav(bytes: ByteArray): Wav? {
        fun int(at: Int, n: Int) = (0 until n).sumOf { (bytes[at + it].toInt() and 0xff) shl (8 * it) }
        if (bytes.size < 12 || String(bytes, 0, 4, Charsets.US_ASCII) != "RIFF" || String(bytes, 8, 4, Charsets.US_ASCII) != "WAVE") return null
        var at = 12
        var format: IntArray? = null
        while (at + 8 <= bytes.size) {
            val id = String(bytes, at, 4, Charsets.US_ASCII)
            // A chunk size that is negative or runs past the end of the bytes is cut to what is
            // left, so a truncated file still yields its data. The RIFF format instead takes the
            // size field as written.
            val size = int(at + 4, 4).let { if (it < 0 || it > bytes.size - at - 8) bytes.size - at - 8 else it }
            if (id == "fmt " && size >= 16) format = intArrayOf(int(at + 8, 2), int(at + 10, 2), int(at + 12, 4), int(at + 22, 2))
            if (id == "data") {
                val (kind, channels, rate, bits) = format ?: return null
                // Only format tag 1 with 16-bit samples is read. A WAVE file in the extensible
                // format, or with 8-, 24- or 32-bit or floating-point samples, all of which the
                // WAVE format allows, gives null here.
                if (kind != 1 || bits != 16 || channels < 1 || rate < 1) return null
                return Wav(bytes.copyOfRange(at + 8, at + 8 + size), rate, channels)
            }
            at += 8 + size + (size and 1)
        }
        return null
    }
}
