// Stands in for the voice API's conversation translation (https://voice-server.example): the recognition
// modes (GET /v1/conversation-modes), recorded turns (POST /v1/conversations, multipart WAV), the direction a
// turn was spoken in (POST /v1/conversations/{id}/direction), cancellation (POST /v1/conversations/{id}/cancel)
// and realtime turns (WebSocket /v1/live-conversations, 24 kHz PCM). The "translation" of a turn is the
// transcript StubAudio computes from its audio, tagged with the target language: "[ko] stand-in speech of ...".
package org.belvotro.app.stubs

import kotlin.math.ceil
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import okio.ByteString
import org.json.JSONObject

class ConversationApiStub(val api: VoiceApiStub) {
    /** When set, every recorded turn first answers "needs_direction" and waits for the app to confirm it. */
    var askDirection = false
    /** How long a recorded turn takes to translate (its answer is held back this long). */
    var translationMillis = 0L
    /** Turns waiting for their direction: the request's fields and the transcript of its audio. */
    private val undirected = mutableMapOf<String, Pair<JSONObject, String>>()

    fun serve(c: StubCall): MockResponse? {
        val p = c.path
        return when {
            p == "/v1/conversation-modes" -> c.only("GET") { jsonResponse(JSONObject().put("modes", modes(api.user(c)))) }
            p == "/v1/conversations" -> c.only("POST") { conversation(c) }
            p.matches(Regex("/v1/conversations/[A-Za-z0-9_-]{8,80}/direction")) -> c.only("POST") { direction(c, p.split('/')[3]) }
            p.matches(Regex("/v1/conversations/[A-Za-z0-9_-]{8,80}/cancel")) -> c.only("POST") {
                api.user(c)
                val id = p.split('/')[3]
                api.cancelled += id
                undirected.remove(id)
                jsonResponse(JSONObject().put("request_id", id).put("cancelled", id !in api.results))
            }
            p == "/v1/live-conversations" -> c.only("GET") { MockResponse().withWebSocketUpgrade(LiveConversation(api.user(c))) }
            else -> null
        }
    }

    private fun modes(a: VoiceApiStub.Account) = org.json.JSONArray()
        .put(JSONObject().put("id", "whisper").put("available", true).put("entitled", true).put("reason", JSONObject.NULL).put("model", "stub-whisper"))
        .put(JSONObject().put("id", "realtime").put("available", true).put("entitled", api.realtimeEntitled(a))
            .put("reason", if (api.realtimeEntitled(a)) JSONObject.NULL else "plan_required").put("model", "stub-realtime"))

    private fun languages(f: JSONObject): Pair<String, String> {
        val a = f.optString("language_a")
        val b = f.optString("language_b")
        if (a !in LANGUAGES || b !in LANGUAGES || a == b) throw StubError(400, "invalid_request")
        val source = f.optString("source_language").takeIf { f.has("source_language") }
        if (source != null && source != a && source != b) throw StubError(400, "invalid_request")
        return a to b
    }

    /** A turn as ConversationResult.from reads it; a blank transcript is an "empty" turn. */
    private fun result(id: String, f: JSONObject, transcript: String, source: String?, mode: String): JSONObject {
        val (a, b) = languages(f)
        val body = JSONObject().put("request_id", id).put("transcript", transcript).put("recognition_mode", mode)
            .put("recognition_model", f.optString("stt_model"))
            .put("model_id", f.optString("model").ifBlank { "luna" })
        if (transcript.isBlank()) return body.put("status", "empty")
        if (source == null) return body.put("status", "needs_direction")
        val target = if (source == a) b else a
        return body.put("status", "ready").put("source_language", source).put("target_language", target)
            .put("source_text", transcript).put("final_text", "[$target] $transcript").put("requires_review", false)
    }

    private fun conversation(c: StubCall): MockResponse {
        val a = api.payer(c)
        val (f, audio) = c.multipart()
        val id = api.requestId(f.optString("request_id"))
        api.results[id]?.let { return jsonResponse(it) }
        if (id in api.cancelled) throw StubError(409, "request_cancelled")
        languages(f)
        val wav = StubAudio.parseWav(audio ?: throw StubError(400, "invalid_audio")) ?: throw StubError(400, "invalid_audio")
        if (wav.seconds > 60) throw StubError(400, "audio_too_long")
        val transcript = wav.transcript()
        api.charge(a, 50_000L * ceil(wav.seconds).toLong(), "conversation", f.optString("stt_model"), id)
        val source = f.optString("source_language").takeIf { f.has("source_language") && !askDirection }
        val body = result(id, f, transcript, source, "whisper")
        if (body.getString("status") == "needs_direction") undirected[id] = f to transcript else api.results[id] = body
        return jsonResponse(body).setHeadersDelay(translationMillis, java.util.concurrent.TimeUnit.MILLISECONDS)
    }

    private fun direction(c: StubCall, id: String): MockResponse {
        api.payer(c)
        api.results[id]?.let { return jsonResponse(it) }
        if (id in api.cancelled) throw StubError(409, "request_cancelled")
        val (f, transcript) = undirected[id] ?: throw StubError(404, "conversation_not_found")
        val source = c.json().optString("source_language")
        val (a, b) = languages(f)
        if (source != a && source != b) throw StubError(400, "invalid_request")
        undirected.remove(id)
        return jsonResponse(result(id, f, transcript, source, "whisper").also { api.results[id] = it })
    }

    /** One realtime turn: start → ready, binary 24 kHz PCM → partials, stop → transcript and result. */
    private inner class LiveConversation(val account: VoiceApiStub.Account) : WebSocketListener() {
        private var start: JSONObject? = null
        private val pcm = Buffer()

        override fun onMessage(webSocket: WebSocket, text: String): Unit = synchronized(api) {
            try {
                val m = JSONObject(text)
                when (m.getString("type")) {
                    "start" -> {
                        if (api.consentRequired(account)) throw StubError(403, "consent_required")
                        if (!api.realtimeEntitled(account)) throw StubError(403, "plan_required")
                        api.requestId(m.optString("request_id"))
                        languages(m)
                        if (!m.has("source_language")) throw StubError(400, "invalid_request")
                        start = m
                        webSocket.send(JSONObject().put("type", "ready").toString())
                    }
                    "stop" -> {
                        val s = start ?: throw StubError(400, "invalid_request")
                        val id = s.getString("request_id")
                        val audio = StubAudio.Wav(pcm.readByteArray(), RATE, 1)
                        val transcript = audio.transcript()
                        api.charge(account, 50_000L * ceil(audio.seconds).toLong(), "realtime_conversation", s.optString("stt_model"), id)
                        val result = result(id, s, transcript, s.getString("source_language"), "realtime")
                        api.results[id] = result
                        webSocket.send(JSONObject().put("type", "transcript").put("text", transcript).toString())
                        webSocket.send(JSONObject().put("type", "result").put("result", result).toString())
                    }
                    "cancel" -> { start?.let { api.cancelled += it.getString("request_id") }; webSocket.close(1000, "cancelled") }
                    else -> throw StubError(400, "invalid_request")
                }
            } catch (e: Exception) {
                webSocket.send(JSONObject().put("type", "error").put("error_code", (e as? StubError)?.code ?: "invalid_request").toString())
                webSocket.close(1000, "error")
            }
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString): Unit = synchronized(api) {
            if (start == null) return
            val before = pcm.size / RATE
            pcm.write(bytes)
            // A partial every half second of audio, from what has arrived so far.
            if (pcm.size / RATE > before) webSocket.send(JSONObject().put("type", "partial")
                .put("text", StubAudio.Wav(pcm.snapshot().toByteArray(), RATE, 1).transcript()).toString())
        }
    }

    private companion object {
        val LANGUAGES = listOf("ko", "en", "ja")
        const val RATE = 24_000
    }
}
