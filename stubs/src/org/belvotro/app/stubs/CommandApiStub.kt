// Stands in for the voice API's command endpoints as ApiClient reads them: GET /v1/command-capability,
// POST /v1/commands (multipart: a typed "instruction" or recorded "audio", plus "reference" and "timezone";
// the answer's kind and data are worked out from that text or the audio's stand-in transcript, and from
// the account's saved shortcuts), and the account's saved phrases, notes and shortcuts under
// /v1/command-data/{kind} (GET ?query=, PUT /{id} with the expected version, DELETE /{id}?version=),
// held in memory per account.
package org.belvotro.app.stubs

import java.time.LocalDate
import java.time.ZoneId
import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject

class CommandApiStub(val api: VoiceApiStub) {
    var available = true
    var calendarAvailable = true
    /** Saved items by account id, then kind, then item id (deleted ones stay, inactive). */
    val items = mutableMapOf<String, MutableMap<String, MutableMap<String, JSONObject>>>()
    /** The fields of each command request, in order. */
    val requests = mutableListOf<JSONObject>()

    private val kinds = listOf("phrases", "notes", "shortcuts")

    fun serve(c: StubCall): MockResponse? {
        val p = c.path
        return when {
            p == "/v1/command-capability" -> c.only("GET") {
                api.user(c)
                jsonResponse(JSONObject().put("version", 1).put("edit_scope_version", 1).put("available", available)
                    .put("calendar_available", calendarAvailable))
            }
            p == "/v1/commands" -> c.only("POST") { command(c) }
            p.startsWith("/v1/command-data/") -> data(c, p.removePrefix("/v1/command-data/").split('/'))
            else -> null
        }
    }

    private fun saved(accountId: String, kind: String) =
        items.getOrPut(accountId) { mutableMapOf() }.getOrPut(kind) { linkedMapOf() }

    private fun data(c: StubCall, parts: List<String>): MockResponse {
        val account = api.user(c)
        val kind = parts[0].takeIf { it in kinds } ?: throw StubError(404, "not_found")
        val mine = saved(account.id, kind)
        if (parts.size == 1) return c.only("GET") {
            val query = c.request.requestUrl?.queryParameter("query").orEmpty().lowercase()
            val found = mine.values.filter { item ->
                item.getBoolean("active") && listOf("title", "trigger", "text").any { query in item.getString(it).lowercase() }
            }
            jsonResponse(JSONObject().put("items", JSONArray(found.map { JSONObject(it.toString()).apply { remove("active") } })))
        }
        val id = parts[1].takeIf { parts.size == 2 && it.matches(Regex("[a-f0-9]{32}")) } ?: throw StubError(404, "not_found")
        if (account.personal) throw StubError(403, "account_required")
        val current = mine[id]?.takeIf { it.getBoolean("active") }
        return when (c.method) {
            "PUT" -> {
                val body = c.json()
                if (body.optInt("version", -1) != (current?.getInt("version") ?: 0)) throw StubError(409, "command_conflict")
                val title = body.optString("title").trim()
                val trigger = body.optString("trigger").trim()
                if (title.isEmpty() || title.length > 120 || trigger.length > 120) throw StubError(400, "invalid_request")
                if (trigger.isNotEmpty() && mine.values.any { it.getString("id") != id && it.getBoolean("active") && it.getString("trigger").equals(trigger, true) })
                    throw StubError(409, "command_trigger_conflict")
                val item = JSONObject().put("id", id).put("version", body.getInt("version") + 1).put("title", title)
                    .put("trigger", trigger).put("text", body.optString("text")).put("steps", body.optJSONArray("steps") ?: JSONArray())
                    .put("active", true)
                mine[id] = item
                jsonResponse(JSONObject(item.toString()).apply { remove("active") })
            }
            "DELETE" -> {
                val version = c.request.requestUrl?.queryParameter("version")?.toIntOrNull()
                if (current == null || version != current.getInt("version")) throw StubError(409, "command_conflict")
                current.put("active", false)
                jsonResponse(JSONObject().put("id", id).put("deleted", true))
            }
            else -> throw StubError(405, "method_not_allowed")
        }
    }

    private fun command(c: StubCall): MockResponse {
        val account = api.payer(c)
        val (fields, audio) = c.multipart()
        requests += fields
        val id = api.requestId(fields.optString("request_id"))
        api.results[id]?.let { return jsonResponse(it) }
        if ((audio == null) == !fields.has("instruction")) throw StubError(400, "invalid_request")
        val spoken = audio?.let { (StubAudio.parseWav(it) ?: throw StubError(400, "invalid_audio")).transcript() }
        val instruction = (spoken ?: fields.getString("instruction")).trim()
        if (instruction.isEmpty()) throw StubError(422, "command_speech_required")
        api.charge(account, 10_000L + 100L * instruction.length, "command", fields.optString("input_model"), id)
        val zone = runCatching { ZoneId.of(fields.optString("timezone")) }.getOrDefault(ZoneId.of("UTC"))
        val (kind, data) = interpret(instruction, fields.optString("reference"), spoken != null, account, zone)
        val result = JSONObject().put("request_id", id).put("processing_version", "commands-v1").put("kind", kind)
            .put("instruction", instruction).put("data", data)
        api.results[id] = result
        return jsonResponse(result)
    }

    private val time = Regex("(오전|오후)?\\s*(\\d{1,2})\\s*시(?:\\s*(\\d{1,2})\\s*분|\\s*(반))?|\\b(\\d{1,2}):(\\d{2})\\b")

    /** The hour and minute named in [text] (오후 adds 12), and whether 오전/오후 or a 24-hour clock made it unambiguous. */
    private fun clock(text: String): Triple<Int, Int, Boolean>? {
        val m = time.find(text) ?: return null
        val g = m.groupValues
        if (g[5].isNotEmpty()) return Triple(g[5].toInt(), g[6].toInt(), true)
        val hour = g[2].toInt().let { if (g[1] == "오후" && it < 12) it + 12 else if (g[1] == "오전" && it == 12) 0 else it }
        return Triple(hour, if (g[4].isNotEmpty()) 30 else g[3].ifEmpty { "0" }.toInt(), g[1].isNotEmpty() || hour > 12)
    }

    private fun rest(text: String, vararg words: String) =
        words.fold(text) { t, w -> t.replace(Regex(w, RegexOption.IGNORE_CASE), " ") }.trim().replace(Regex("\\s+"), " ")

    private fun interpret(text: String, reference: String, spoken: Boolean, account: VoiceApiStub.Account, zone: ZoneId): Pair<String, JSONObject> {
        val lower = text.lowercase()
        saved(account.id, "shortcuts").values.firstOrNull { it.getBoolean("active") && it.getString("trigger").isNotBlank() && it.getString("trigger").lowercase() in lower }
            ?.let { return "shortcut" to JSONObject().put("title", it.getString("title")).put("steps", it.getJSONArray("steps")) }
        if (Regex("알람|alarm|깨워").containsMatchIn(lower)) clock(text)?.let { (hour, minute) ->
            return "alarm" to JSONObject().put("hour", hour).put("minute", minute)
        }
        if (Regex("타이머|timer").containsMatchIn(lower)) {
            val amounts = Regex("(\\d+)\\s*(시간|분|초)").findAll(text).sumOf { m ->
                m.groupValues[1].toLong() * when (m.groupValues[2]) { "시간" -> 3600L; "분" -> 60L; else -> 1L }
            }
            if (amounts > 0) return "timer" to JSONObject().put("seconds", amounts)
        }
        if (Regex("일정|calendar").containsMatchIn(lower)) {
            val today = LocalDate.now(zone)
            val date = Regex("(\\d{4}-\\d{2}-\\d{2})").find(text)?.let { LocalDate.parse(it.value) }
                ?: when { "모레" in text -> today.plusDays(2); "내일" in text -> today.plusDays(1); "오늘" in text -> today; else -> null }
            val at = clock(text)
            val needs = JSONArray().apply {
                if (date == null) put("날짜를 정해 주세요.")
                if (at == null) put("시작 시각을 정해 주세요.") else if (!at.third) put("오전·오후를 확인해 주세요.")
            }
            val start = if (date != null && at != null) date.atTime(at.first, at.second) else null
            val title = rest(time.replace(text, " "), "\\d{4}-\\d{2}-\\d{2}", "모레|내일|오늘", "일정(을|를)?", "calendar", "등록(해 ?줘)?|잡아 ?줘|추가(해 ?줘)?")
            return "calendar" to JSONObject().put("title", title.ifEmpty { "일정" })
                .put("start", start?.toString() ?: JSONObject.NULL).put("end", start?.plusHours(1)?.toString() ?: JSONObject.NULL)
                .put("location", "").put("needs_input", needs)
        }
        if (Regex("검색|search").containsMatchIn(lower)) {
            rest(text, "검색(해 ?줘)?", "search( for)?").takeIf { it.isNotEmpty() }?.let { return "search" to JSONObject().put("query", it) }
        }
        mapOf("뒤로" to "back", "홈 화면" to "home", "위로 스크롤" to "scroll_up", "아래로 스크롤" to "scroll_down")
            .entries.firstOrNull { it.key in text }?.let { return "screen" to JSONObject().put("action", it.value) }
        if (Regex("답장|reply").containsMatchIn(lower)) {
            val intent = rest(text, "답장(해 ?줘)?", "reply( with)?", "[:：]")
            val about = reference.lineSequence().firstOrNull { it.isNotBlank() }?.trim()?.take(60)
            return "draft" to JSONObject().put("text", if (about == null) api.tidy(intent) else "\"$about\" — ${api.tidy(intent)}")
        }
        if (spoken || Regex("메모|note").containsMatchIn(lower)) {
            val body = rest(text, "메모(해 ?줘)?", "note:?")
            return "note" to JSONObject().put("title", body.split(' ').take(4).joinToString(" ")).put("text", body)
        }
        return "clarify" to JSONObject().put("message", "어떤 작업을 할지 알 수 없습니다: $text")
    }
}
