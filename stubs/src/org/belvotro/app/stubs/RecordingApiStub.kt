// Stands in for the voice API's test-recording inbox (https://voice-server.example/test-recordings): a
// tester sends a recording from the app's recording library (multipart: the metadata fields, an optional
// tester_feedback, the WAV audio) and may delete it again by the app's own recording id. Held in memory
// per account; a repeated send of the same recording answers the stored entry.
package org.belvotro.app.stubs

import java.util.Locale
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject

class RecordingApiStub(val api: VoiceApiStub) {
    /** Recordings each account may hold; one more answers test_recordings_full. */
    var limit = 20

    class Recording(val id: String, val recordingId: String, val fields: JSONObject, val audio: ByteArray, val seconds: Double)

    /** Received recordings by account id, then by recording id (the app's id, lowercased without hyphens). */
    val received = mutableMapOf<String, MutableMap<String, Recording>>()

    fun serve(c: StubCall): MockResponse? {
        val p = c.path
        return when {
            p == "/test-recordings" -> c.only("POST") { upload(c) }
            p.startsWith("/test-recordings/") -> c.only("DELETE") {
                val box = received[api.user(c).id]
                box?.remove(key(p.removePrefix("/test-recordings/"))) ?: throw StubError(404, "not_found")
                jsonResponse(JSONObject().put("deleted", true))
            }
            else -> null
        }
    }

    private fun key(id: String) = id.takeIf { it.matches(Regex("[A-Za-z0-9_-]{8,80}")) }?.replace("-", "")?.lowercase(Locale.ROOT)
        ?: throw StubError(400, "invalid_request")

    private fun upload(c: StubCall): MockResponse {
        val a = api.payer(c)
        val (fields, audio) = c.multipart()
        val recordingId = key(fields.optString("recording_id"))
        if (fields.optString("tester_feedback").length > 2000) throw StubError(400, "invalid_request")
        val bytes = audio ?: throw StubError(400, "invalid_audio")
        val wav = StubAudio.parseWav(bytes) ?: throw StubError(400, "invalid_audio")
        val box = received.getOrPut(a.id) { mutableMapOf() }
        val recording = box[recordingId]?.also { if (!it.audio.contentEquals(bytes)) throw StubError(409, "recording_changed") }
            ?: run {
                if (box.size >= limit) throw StubError(409, "test_recordings_full")
                Recording(api.random(16), recordingId, fields, bytes, wav.seconds).also { box[recordingId] = it }
            }
        return jsonResponse(JSONObject().put("id", recording.id).put("recording_id", recording.recordingId)
            .put("seconds", recording.seconds).put("tester_feedback", recording.fields.optString("tester_feedback")))
    }
}
