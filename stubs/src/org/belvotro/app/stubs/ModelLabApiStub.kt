// Stands in for the voice API's model lab (https://voice-server.example): the model catalog
// (/v1/model-lab/catalog, /v1/models), the model policy per role (/v1/model-policy), text comparisons
// across models (/v1/comparisons), recorded-audio comparisons (/v1/model-lab/audio, multipart WAV),
// preference votes (/v1/feedback) and each account's run history with its summary
// (/v1/monitoring/summary, /v1/monitoring/runs, DELETE /v1/monitoring/runs/{id}), all held in memory.
package org.belvotro.app.stubs

import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import kotlin.math.ceil
import okhttp3.MultipartReader
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

/**
 * Serves the model-lab routes of the voice API from memory. serve matches a StubCall's path and
 * returns null for any path it does not handle. Each route resolves its account through api (user
 * or payer), and policyRole folds admin and operator into operator, tester into tester and any
 * other role into user; that result picks the policy group read by policy, allowed and the
 * /v1/models filter. Comparisons and audio comparisons charge each model through api, rewrite text
 * with rewriteText's fixed per-model rule, and store the answer under its request id in answered,
 * so a repeated id returns the stored body without charging again. Runs carry their owner, and
 * feedback, listing, deletion and summary see only runs whose owner is the same account object.
 */
class ModelLabApiStub(val api: VoiceApiStub) {
    class Stt(val id: String, val name: String, val provider: String, val dictation: Boolean, val realtime: String?)
    class Rewrite(val id: String, val name: String, val provider: String, val efforts: List<String>, val default: String?)

    val stt = listOf(
        Stt("whisper", "Whisper Turbo", "openai", true, null),
        Stt("gpt-transcribe", "GPT Transcribe", "openai", true, "on_stop"),
        Stt("soniox-async", "Soniox Async", "soniox", true, null),
        Stt("gpt-live-transcribe", "GPT Live", "openai", false, "streaming"),
        Stt("soniox-rt", "Soniox RT", "soniox", false, "streaming"),
    )
    val rewrite = listOf(
        Rewrite("luna", "Luna", "stand-in", emptyList(), null),
        Rewrite("haiku", "Haiku", "stand-in", listOf("low", "medium"), "low"),
        Rewrite("sonnet", "Sonnet", "stand-in", listOf("low", "medium", "high"), "medium"),
        Rewrite("sol", "Sol", "stand-in", listOf("low", "high"), "low"),
        Rewrite("terra", "Terra", "stand-in", emptyList(), null),
    )
    val unavailable = mutableSetOf<String>()
    val maxModels = 4

    var channel = "stable"
    var revision = 1
    /** Roles (as the policy names them: operator, tester, user) that may choose or compare models. */
    val selectRoles = mutableSetOf("operator", "tester")
    val compareRoles = mutableSetOf("operator", "tester")

    /** Groups per audience (tester, user): allowed ids, default and reasoning rules. */
    val policies = mutableMapOf(
        "tester" to groups(
            listOf("whisper", "gpt-transcribe", "soniox-async"), listOf("gpt-live-transcribe", "soniox-rt"),
            listOf("luna", "haiku", "sonnet"), listOf("luna", "sonnet", "sol"),
            mapOf("haiku" to rule(listOf("low", "medium"), "low"), "sonnet" to rule(listOf("low", "medium", "high"), "medium")),
            mapOf("sonnet" to rule(listOf("medium", "high"), "medium"), "sol" to rule(listOf("low", "high"), "low")),
        ),
        "user" to groups(listOf("whisper"), listOf("gpt-live-transcribe"), listOf("luna"), listOf("luna"), emptyMap(), emptyMap()),
    )

    class Run(val owner: VoiceApiStub.Account, val json: JSONObject)
    /** Runs, newest last. */
    val runs = mutableListOf<Run>()
    private val answered = mutableMapOf<String, JSONObject>()

    fun serve(c: StubCall): MockResponse? {
        val p = c.path
        return when {
            p == "/v1/model-policy" -> c.only("GET") { jsonResponse(policy(api.user(c))) }
            p == "/v1/model-lab/catalog" -> c.only("GET") { api.user(c); jsonResponse(catalog()) }
            p == "/v1/models" -> c.only("GET") {
                val a = api.user(c)
                jsonResponse(JSONObject().put("models", JSONArray(rewrite.filter { allowed(a, "rewrite", it.id) }.map(::rewriteJson))))
            }
            p == "/v1/comparisons" -> c.only("POST") { compare(c) }
            p == "/v1/model-lab/audio" -> c.only("POST") { audio(c) }
            p == "/v1/feedback" -> c.only("POST") { feedback(c) }
            p == "/v1/monitoring/summary" -> c.only("GET") { jsonResponse(summary(own(api.user(c)))) }
            p == "/v1/monitoring/runs" -> c.only("GET") { list(c) }
            p.startsWith("/v1/monitoring/runs/") -> c.only("DELETE") {
                val a = api.user(c)
                val run = own(a).firstOrNull { it.json.getString("id") == p.removePrefix("/v1/monitoring/runs/") }
                    ?: throw StubError(404, "not_found")
                runs.remove(run)
                jsonResponse(JSONObject().put("deleted", true))
            }
            else -> null
        }
    }

    fun policyRole(a: VoiceApiStub.Account) = when (a.role) { "admin", "operator" -> "operator"; "tester" -> "tester"; else -> "user" }

    fun policy(a: VoiceApiStub.Account): JSONObject {
        val role = policyRole(a)
        return JSONObject().put("channel", channel).put("revision", revision).put("role", role)
            .put("can_select_models", role in selectRoles).put("can_compare_models", role in compareRoles)
            .put("can_manage_models", role == "operator")
            .put("groups", policies.getValue(if (role == "user") "user" else "tester"))
            .put("credits", credits())
    }

    /** Operators may use any catalog model; others the ids their audience's group allows. */
    fun allowed(a: VoiceApiStub.Account, group: String, id: String): Boolean {
        val role = policyRole(a)
        val groups = policies.getValue(if (role == "user") "user" else "tester")
        return role == "operator" || groups.getJSONObject(group).getJSONArray("allowed").let { list -> (0 until list.length()).any { list.getString(it) == id } }
    }

    fun catalog(): JSONObject = JSONObject().put("available", true).put("default_stt", "whisper")
        .put("default_realtime_stt", "gpt-live-transcribe").put("max_models", maxModels).put("max_audio_seconds", 60)
        .put("stt_models", JSONArray(stt.map(::sttJson))).put("rewrite_models", JSONArray(rewrite.map(::rewriteJson)))

    private fun sttJson(m: Stt) = JSONObject().put("id", m.id).put("name", m.name).put("provider", m.provider).put("vendor", m.provider)
        .put("model", "${m.id}-stand-in").put("mode", if (m.dictation) "file" else "stream")
        .put("available", m.dictation && m.id !in unavailable).put("supports_dictation", m.dictation)
        .put("supports_realtime", m.realtime != null).put("realtime_available", m.realtime != null && m.id !in unavailable)
        .put("realtime_behavior", m.realtime ?: JSONObject.NULL).put("cost_per_audio_hour_usd", 0.3)

    private fun rewriteJson(m: Rewrite) = JSONObject().put("id", m.id).put("name", m.name).put("provider", m.provider)
        .put("vendor", m.provider).put("model", "${m.id}-stand-in").put("available", m.id !in unavailable)
        .put("reasoning_efforts", JSONArray(m.efforts)).put("reasoning_default", m.default ?: JSONObject.NULL)

    /** Rates in microcredits, as the voice API charges: speech per minute, text per 1000 characters. */
    private fun credits(): JSONObject {
        fun rates(ids: List<String>, value: Long) = JSONObject().apply { ids.forEach { put(it, value) } }
        val speech = stt.map { it.id }
        val text = rewrite.map { it.id }
        return JSONObject()
            .put("rates", JSONObject().put("dictation", rates(speech, 3_000_000)).put("realtime", rates(speech, 3_000_000))
                .put("input", rates(text, 100_000)).put("rewrite", rates(text, 100_000)))
            .put("minimum_rates", JSONObject().put("input", rates(text, 10_000)).put("rewrite", rates(text, 10_000)))
    }

    /** What each rewrite model makes of a text: one rule per model. */
    fun rewriteText(model: String, text: String): String {
        val tidy = api.tidy(text)
        return when (model) {
            "haiku" -> api.tidy(text.lowercase())
            "sonnet" -> tidy.split(' ').joinToString(" ") { w -> w.replaceFirstChar { it.uppercaseChar() } }
            "sol" -> tidy.uppercase()
            "terra" -> tidy.removeSuffix(".")
            else -> tidy
        }
    }

    private fun candidate(id: String, text: String, target: String?): JSONObject {
        val m = rewrite.first { it.id == id }
        val final = rewriteText(id, text).let { if (target == null) it else "[$target] $it" }
        val words = text.split(Regex("\\s+")).count { it.isNotBlank() }
        return JSONObject().put("model_id", id).put("name", m.name).put("provider", m.provider).put("vendor", m.provider)
            .put("model", "$id-stand-in").put("status", if (final.isBlank()) "empty" else "ready").put("final_text", final)
            .put("requires_review", false).put("seconds", 0.2 + text.length / 500.0)
            .put("usage", JSONObject().put("input_tokens", words + 20).put("output_tokens", words))
            .put("writing_mode", "cleanup").put("error_code", JSONObject.NULL)
            .apply { if (target != null) put("source_text", text).put("target_language", target) }
    }

    /** Keeps a run of [transcript] rewritten by [models] in [a]'s history, as a comparison with history on does. */
    fun record(a: VoiceApiStub.Account, transcript: String, models: List<String>, language: String = "en", target: String? = null): JSONObject {
        val run = JSONObject().put("id", UUID.randomUUID().toString()).put("created_at", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString())
            .put("source", "comparison").put("language", language).put("transcript", transcript)
            .put("candidates", JSONArray(models.map { candidate(it, transcript, target) }))
            .put("feedback", JSONObject.NULL).put("target_language", target ?: JSONObject.NULL).put("writing_mode", "cleanup")
        runs += Run(a, run)
        return run
    }

    /** Keeps a rewrite or dictation [result] (with its run_id) in [a]'s history as a one-model run of [source]. */
    fun record(a: VoiceApiStub.Account, source: String, result: JSONObject) {
        val model = result.getString("model_id")
        val mode = result.optString("writing_mode", "cleanup")
        val candidate = JSONObject().put("model_id", model).put("name", rewrite.firstOrNull { it.id == model }?.name ?: model)
            .put("provider", "stand-in").put("status", "ready").put("final_text", result.getString("final_text"))
            .put("requires_review", false).put("seconds", 0.2).put("writing_mode", mode).put("error_code", JSONObject.NULL)
        runs += Run(a, JSONObject().put("id", result.getString("run_id")).put("created_at", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString())
            .put("source", source).put("language", result.getString("language").substringBefore('-'))
            .put("transcript", result.getString("transcript")).put("candidates", JSONArray().put(candidate))
            .put("feedback", JSONObject.NULL).put("target_language", result.opt("target_language") ?: JSONObject.NULL).put("writing_mode", mode))
    }

    private fun requireCompare(a: VoiceApiStub.Account) {
        if (policyRole(a) !in compareRoles) throw StubError(403, "model_lab_disabled")
    }

    private fun compare(c: StubCall): MockResponse {
        val a = api.payer(c)
        requireCompare(a)
        val b = c.json()
        val id = api.requestId(b.optString("request_id"))
        answered[id]?.let { return jsonResponse(it) }
        val text = b.optString("transcript").trim()
        val models = b.optJSONArray("models")?.let { list -> (0 until list.length()).map { list.getString(it) } }.orEmpty()
        if (text.isEmpty() || models.size !in 2..maxModels || models.toSet().size != models.size) throw StubError(400, "invalid_request")
        if (models.any { m -> rewrite.none { it.id == m } || m in unavailable }) throw StubError(400, "unsupported_model")
        val target = b.optString("target_language").takeIf { !b.isNull("target_language") && it.isNotBlank() }
        // Each model is charged the same amount: 100 microcredits per code point, but at least
        // 10,000. A 50-character transcript gives 5,000, so it is charged 10,000; a 300-character
        // one is charged 30,000.
        models.forEach { api.charge(a, maxOf(10_000L, 100L * text.codePointCount(0, text.length)), "comparison", it, id) }
        val language = b.optString("locale").ifBlank { "en" }.substringBefore('-')
        val body = if (b.optBoolean("record_history")) record(a, text, models, language, target).let { JSONObject(it.toString()).put("run_id", it.getString("id")) }
        else JSONObject().put("run_id", JSONObject.NULL).put("language", language).put("transcript", text)
            .put("candidates", JSONArray(models.map { candidate(it, text, target) })).put("target_language", target ?: JSONObject.NULL)
            .put("writing_mode", "cleanup")
        return jsonResponse(body.put("request_id", id).also { answered[id] = it })
    }

    private fun audio(c: StubCall): MockResponse {
        val a = api.payer(c)
        requireCompare(a)
        val boundary = Regex("boundary=\"?([^\";]+)").find(c.request.getHeader("Content-Type").orEmpty())
            ?.groupValues?.get(1) ?: throw StubError(400, "invalid_request")
        val fields = JSONObject()
        var bytes: ByteArray? = null
        MultipartReader(Buffer().write(c.body), boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val disposition = part.headers["Content-Disposition"].orEmpty()
                if ("filename=" in disposition) bytes = part.body.readByteArray()
                else fields.put(Regex(";\\s*name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1) ?: "", part.body.readUtf8())
            }
        }
        val id = api.requestId(fields.optString("request_id"))
        answered[id]?.let { return jsonResponse(it) }
        val models = JSONArray(fields.optString("models", "[]")).let { list -> (0 until list.length()).map { list.getString(it) } }
        if (models.size !in 1..maxModels || models.toSet().size != models.size) throw StubError(400, "invalid_request")
        if (models.any { m -> stt.none { it.id == m && it.dictation } || m in unavailable || !allowed(a, "dictation", m) }) throw StubError(400, "unsupported_model")
        val rewriteModel = rewrite.firstOrNull { it.id == fields.optString("rewrite_model") && it.id !in unavailable && allowed(a, "rewrite", it.id) }
            ?: throw StubError(400, "unsupported_model")
        val wav = StubAudio.parseWav(bytes ?: throw StubError(400, "invalid_audio")) ?: throw StubError(400, "invalid_audio")
        if (wav.seconds > 60) throw StubError(400, "audio_too_long")
        val transcript = wav.transcript()
        // The charge is per started second of audio: a 2.5 s WAV rounds up to 3, so each model is
        // charged 150,000 microcredits.
        models.forEach { api.charge(a, 50_000L * ceil(wav.seconds).toLong(), "model_lab", it, id) }
        val final = if (transcript.isEmpty()) "" else rewriteText(rewriteModel.id, transcript)
        val candidates = models.map { m ->
            val model = stt.first { it.id == m }
            JSONObject().put("model_id", m).put("name", model.name).put("provider", model.provider).put("vendor", model.provider)
                .put("model", "$m-stand-in").put("status", if (transcript.isEmpty()) "empty" else "ready").put("transcript", transcript)
                .put("final_text", final).put("requires_review", false).put("seconds", wav.seconds / 4 + 0.2)
                .put("stt_seconds", wav.seconds / 4).put("rewrite_seconds", 0.2).put("estimated_stt_cost_usd", wav.seconds * 0.3 / 3600)
                .put("error_code", JSONObject.NULL)
        }
        val body = JSONObject().put("request_id", id).put("audio_seconds", wav.seconds)
            .put("language", fields.optString("locale").ifBlank { "en" }.substringBefore('-'))
            .put("rewrite_model", rewriteJson(rewriteModel)).put("candidates", JSONArray(candidates))
        return jsonResponse(body.also { answered[id] = it })
    }

    private fun own(a: VoiceApiStub.Account) = runs.filter { it.owner === a }

    private fun feedback(c: StubCall): MockResponse {
        val a = api.user(c)
        val b = c.json()
        val run = own(a).firstOrNull { it.json.getString("id") == b.optString("run_id") }?.json ?: throw StubError(404, "not_found")
        val model = b.optString("model_id").takeIf { !b.isNull("model_id") && it.isNotBlank() }
        val verdict = b.optString("verdict")
        val reason = b.optString("reason")
        val candidates = run.getJSONArray("candidates").let { list -> (0 until list.length()).map { list.getJSONObject(it).getString("model_id") } }
        val valid = when (verdict) { "preferred" -> model in candidates; "none_good" -> model == null; else -> false }
        if (!valid || reason.length > 500) throw StubError(400, "invalid_request")
        val feedback = JSONObject().put("model_id", model ?: JSONObject.NULL).put("verdict", verdict).put("reason", reason)
        run.put("feedback", feedback)
        return jsonResponse(JSONObject().put("run_id", run.getString("id")).put("feedback", feedback))
    }

    private fun list(c: StubCall): MockResponse {
        val a = api.user(c)
        val url = c.request.requestUrl
        // limit is required and must be in 1..100, or the request fails with 400. A missing or
        // negative offset counts as 0. Because own(a) is reversed, pages run newest first; for
        // example, offset 1 and limit 2 give the second and third newest runs.
        val limit = url?.queryParameter("limit")?.toIntOrNull()?.takeIf { it in 1..100 } ?: throw StubError(400, "invalid_request")
        val offset = url.queryParameter("offset")?.toIntOrNull()?.takeIf { it >= 0 } ?: 0
        val language = url.queryParameter("language").orEmpty()
        val page = own(a).reversed().filter { language.isEmpty() || it.json.optString("language") == language }.drop(offset).take(limit)
        return jsonResponse(JSONObject().put("runs", JSONArray(page.map { it.json })))
    }

    private fun summary(runs: List<Run>): JSONObject {
        val rows = runs.flatMap { run ->
            val candidates = run.json.getJSONArray("candidates")
            (0 until candidates.length()).map { run.json to candidates.getJSONObject(it) }
        }.groupBy { (run, cand) -> Triple(run.optString("language"), run.optString("target_language").takeIf { !run.isNull("target_language") }, cand.getString("model_id")) }
        val stats = rows.map { (key, list) ->
            val seconds = list.map { it.second.optDouble("seconds") }.sorted()
            // For an even count this takes the mean of the two middle values, so seconds [0.2,
            // 0.4, 0.6, 1.0] give 0.5. list is never empty, because groupBy only makes groups that
            // have members.
            val median = if (seconds.size % 2 == 1) seconds[seconds.size / 2] else (seconds[seconds.size / 2 - 1] + seconds[seconds.size / 2]) / 2
            JSONObject().put("language", key.first).put("target_language", key.second ?: JSONObject.NULL).put("model_id", key.third)
                .put("name", list.first().second.optString("name")).put("runs", list.size)
                .put("successes", list.count { it.second.optString("status") != "error" })
                .put("errors", list.count { it.second.optString("status") == "error" })
                .put("preferred_count", list.count { (run, cand) ->
                    run.optJSONObject("feedback")?.let { it.optString("verdict") == "preferred" && it.optString("model_id") == cand.getString("model_id") } == true
                })
                .put("median_seconds", median)
                .put("input_tokens", list.sumOf { it.second.optJSONObject("usage")?.optInt("input_tokens") ?: 0 })
                .put("output_tokens", list.sumOf { it.second.optJSONObject("usage")?.optInt("output_tokens") ?: 0 })
        }
        return JSONObject().put("total_runs", runs.size)
            .put("comparisons", runs.count { it.json.getJSONArray("candidates").length() > 1 })
            .put("feedback_count", runs.count { it.json.optJSONObject("feedback") != null })
            .put("none_good_count", runs.count { it.json.optJSONObject("feedback")?.optString("verdict") == "none_good" })
            .put("by_language_model", JSONArray(stats))
    }

    private companion object {
        fun rule(allowed: List<String>, default: String) = JSONObject().put("allowed", JSONArray(allowed)).put("default", default)

        fun groups(
            dictation: List<String>, realtime: List<String>, input: List<String>, rewrite: List<String>,
            inputReasoning: Map<String, JSONObject>, rewriteReasoning: Map<String, JSONObject>,
        ): JSONObject {
            fun group(allowed: List<String>, reasoning: Map<String, JSONObject> = emptyMap()) = JSONObject()
                .put("allowed", JSONArray(allowed)).put("default", allowed.first())
                .apply { if (reasoning.isNotEmpty()) put("reasoning", JSONObject(reasoning)) }
            return JSONObject().put("dictation", group(dictation)).put("realtime", group(realtime))
                .put("input", group(input, inputReasoning)).put("rewrite", group(rewrite, rewriteReasoning))
        }
    }
}
