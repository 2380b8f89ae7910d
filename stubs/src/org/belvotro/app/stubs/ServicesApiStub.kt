// Stands in for the voice API's voice edit and writing assist endpoints as ApiClient reads them:
// GET /v1/voice-edit-capability, POST /v1/voice-edits (multipart: "target" and a recorded "audio" or typed
// "instruction"; the answer's edit is worked out from the instruction or the audio's stand-in transcript),
// GET /v1/writing-capability, POST /v1/writing-quotes (priced from the text lengths), POST /v1/writing-assists
// (multipart: purpose, target, previous candidate, requirements and an optional "audio"; the candidate is
// written from these), and POST /v1/voice-edits/{id}/cancel and /v1/writing-assists/{id}/cancel.
package org.belvotro.app.stubs

import kotlin.math.ceil
import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject

class ServicesApiStub(val api: VoiceApiStub) {
    var voiceEditsAvailable = true
    var writingAvailable = true
    /** The fields of each voice edit and writing assist request, and each quote asked for, in order. */
    val edits = mutableListOf<JSONObject>()
    val writings = mutableListOf<JSONObject>()
    val quotes = mutableListOf<JSONObject>()

    fun serve(c: StubCall): MockResponse? {
        val p = c.path
        return when {
            p == "/v1/voice-edit-capability" -> c.only("GET") {
                api.user(c)
                jsonResponse(JSONObject().put("available", voiceEditsAvailable).put("version", 1).put("edit_scope_version", 1)
                    .put("offset_unit", "utf16").put("max_target_utf16", 8000))
            }
            p == "/v1/writing-capability" -> c.only("GET") {
                api.user(c)
                jsonResponse(JSONObject().put("available", writingAvailable).put("version", 1).put("edit_scope_version", 1))
            }
            p == "/v1/voice-edits" -> c.only("POST") { voiceEdit(c) }
            p == "/v1/writing-quotes" -> c.only("POST") { jsonResponse(quote(api.payer(c), c.json()).also { quotes += it }) }
            p == "/v1/writing-assists" -> c.only("POST") { writing(c) }
            p.matches(Regex("/v1/(voice-edits|writing-assists)/[A-Za-z0-9_-]{8,80}/cancel")) -> c.only("POST") {
                api.user(c)
                val id = p.split('/')[3]
                api.cancelled += id
                jsonResponse(JSONObject().put("request_id", id).put("cancelled", id !in api.results))
            }
            else -> null
        }
    }

    /** The typed instruction, else the recorded audio's stand-in transcript ("" when neither says anything). */
    private fun spoken(fields: JSONObject, audio: ByteArray?): String =
        (audio?.let { (StubAudio.parseWav(it) ?: throw StubError(400, "invalid_audio")).transcript() } ?: fields.optString("instruction")).trim()

    /**
     * The edit rule: no instruction tidies the text; "delete"/"삭제" empties it; "upper"/"lower" (대문자/소문자)
     * changes its case; "replace A with B" replaces A; anything else is the new wording, taking the text's
     * leading capital and final punctuation.
     */
    internal fun edited(text: String, instruction: String): String {
        val lower = instruction.lowercase()
        Regex("(?:replace|change) (.+?) (?:with|to) (.+)", RegexOption.IGNORE_CASE).find(instruction)?.let { m ->
            return text.replace(m.groupValues[1], m.groupValues[2].trimEnd('.'))
        }
        return when {
            instruction.isEmpty() -> api.tidy(text)
            Regex("delete|remove|삭제|지워").containsMatchIn(lower) -> ""
            Regex("upper|대문자").containsMatchIn(lower) -> text.uppercase()
            Regex("lower|소문자").containsMatchIn(lower) -> text.lowercase()
            else -> instruction.trimEnd('.', '!', '?')
                .let { if (text.firstOrNull()?.isUpperCase() == true) it.replaceFirstChar(Char::uppercaseChar) else it }
                .let { w -> text.trimEnd().lastOrNull()?.takeIf { it in ".!?" }?.let { w + it } ?: w }
        }
    }

    private fun voiceEdit(c: StubCall): MockResponse {
        val account = api.payer(c)
        val (fields, audio) = c.multipart()
        edits += fields
        val id = api.requestId(fields.optString("request_id"))
        api.results[id]?.let { return jsonResponse(it) }
        if (id in api.cancelled) throw StubError(409, "request_cancelled")
        if (fields.optString("edit_scope_version") != "1") throw StubError(400, "edit_scope_unavailable")
        if ((audio == null) == !fields.has("instruction")) throw StubError(400, "invalid_request")
        val target = fields.optString("target")
        if (target.isEmpty() || target.length > 8000) throw StubError(400, "invalid_request")
        val instruction = spoken(fields, audio)
        api.charge(account, 20_000L + 100L * (target.length + instruction.length), "voice_edit", fields.optString("model"), id)
        val new = edited(target, instruction)
        val changes = if (new == target) JSONArray() else JSONArray().put(JSONObject().put("start", 0).put("end", target.length)
            .put("old", target).put("new", new).put("choice_group", JSONObject.NULL))
        val result = JSONObject().put("request_id", id).put("processing_version", "voice-edits-v1").put("instruction", instruction)
            .put("edits", changes).put("requires_confirmation", true).put("blocked", changes.length() == 0)
            .put("message", if (changes.length() == 0) "No change for \"$instruction\"." else "")
        api.results[id] = result
        return jsonResponse(result)
    }

    /** The price of an enhanced writing run: 0.2 credits plus 0.002 per UTF-16 unit of target and instruction. */
    private fun quote(account: VoiceApiStub.Account, b: JSONObject): JSONObject {
        val units = b.optInt("target_utf16", -1) + b.optInt("instruction_utf16", -1)
        if (units < 0 || units > 16_000 || b.optString("operation") !in setOf("create", "revise", "dictation")) throw StubError(400, "invalid_request")
        val microcredits = 200_000L + 2_000L * units
        return JSONObject().put("operation", b.getString("operation")).put("quality", b.optString("quality", "enhanced"))
            .put("estimated_microcredits", microcredits).put("estimated_credits", ceil(microcredits / 1_000_000.0).toInt())
            .put("available", account.personal || account.microcredits >= microcredits)
    }

    private fun writing(c: StubCall): MockResponse {
        val account = api.payer(c)
        val (fields, audio) = c.multipart()
        writings += fields
        val id = api.requestId(fields.optString("request_id"))
        api.results[id]?.let { return jsonResponse(it) }
        if (id in api.cancelled) throw StubError(409, "request_cancelled")
        if ((audio == null) == !fields.has("instruction")) throw StubError(400, "invalid_request")
        val purpose = fields.optString("purpose").takeIf { it in setOf("auto", "create", "revise", "followup") } ?: throw StubError(400, "invalid_request")
        val target = fields.optString("target")
        val previous = fields.optString("previous_candidate")
        val requirements = JSONArray(fields.optString("requirements").ifBlank { "[]" }).let { r -> List(r.length()) { r.getString(it) } }
        val transcript = spoken(fields, audio)
        val enhanced = fields.optString("quality") == "enhanced"
        val kind = when {
            transcript.isEmpty() -> "clarify"
            purpose == "auto" -> if (target.isBlank()) "create" else "revise"
            else -> purpose
        }
        // Create writes the request as text; revise and follow-up apply it to the text (the previous candidate
        // first); each earlier requirement is kept as a sentence after it.
        val written = when (kind) {
            "clarify" -> null
            "create" -> api.tidy(transcript)
            else -> api.tidy(edited(previous.ifEmpty { target }, transcript))
        }?.let { text -> (listOf(text) + requirements.map(api::tidy)).filter { it.isNotEmpty() }.joinToString(" ") }
        val quoted = quote(account, JSONObject().put("operation", if (kind in setOf("create", "revise")) kind else "revise")
            .put("target_utf16", target.length).put("instruction_utf16", transcript.length))
        api.charge(account, if (enhanced) quoted.getLong("estimated_microcredits") else 20_000L + 100L * (target.length + transcript.length),
            "writing_assist", fields.optString("stt_model"), id)
        val result = JSONObject().put("request_id", id).put("processing_version", "writing-assist-v1").put("kind", kind)
            .put("transcript", transcript).put("candidate", written ?: JSONObject.NULL)
            .put("question", if (written == null) "What should I write?" else JSONObject.NULL)
            .put("edits", JSONArray().apply {
                if (kind != "create" && written != null && written != target && target.isNotEmpty())
                    put(JSONObject().put("start", 0).put("end", target.length).put("old", target).put("new", written))
            })
            .put("operation_version", fields.optString("operation_version").toIntOrNull() ?: throw StubError(400, "invalid_request"))
            .put("profile", JSONObject().put("model_id", if (enhanced) "stub-writer-enhanced" else "stub-writer")
                .put("reasoning_effort", if (enhanced) "high" else "low"))
        api.results[id] = result
        return jsonResponse(result)
    }
}
