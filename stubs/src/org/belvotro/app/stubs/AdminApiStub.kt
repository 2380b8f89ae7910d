// Stands in for the operator side of the Belvotro voice API (https://voice-server.example) and for
// support requests: the admin model policies (/v1/admin/model-policies: the model lab's policies and
// catalog, which /v1/model-policy answers, saved with its revision), admin accounts and credit grants
// (/v1/admin/credits/accounts, /v1/admin/credits/grants, made once per idempotency key), costs computed
// from the accounts' charges and the provider prices of the model lab's models (/v1/admin/credits/costs...),
// the prices themselves and the credit policy, and support requests (/v1/support/requests,
// /v1/admin/support/requests...). All held in memory; a request keeps the prices in force when it was
// charged. Admin paths need an operator, an account whose role is "admin" or "operator" (else 403
// forbidden), and admin answers name the host's channel.
package org.belvotro.app.stubs

import java.net.URLDecoder
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.IdentityHashMap
import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject

class AdminApiStub(val api: VoiceApiStub) {
    /** One model of the model lab's catalog: speech (audio prices) or writing (token prices). */
    class Model(val id: String, val name: String, val provider: String, val audio: Boolean)

    val models = api.modelLab.stt.map { Model(it.id, it.name, it.provider, audio = true) } +
        api.modelLab.rewrite.map { Model(it.id, it.name, it.provider, audio = false) }

    /** Provider prices (per model id), the exchange rate and their revision. */
    var priceRevision = 1
    var usdKrw = 1400.0
    val prices = JSONObject(models.associate { it.id to reference(it) })
    var creditPolicyRevision = 1
    /** The price and exchange rate of each charge made before a price save: a save applies only to later charges. */
    private val chargedAt = IdentityHashMap<JSONObject, Pair<JSONObject?, Double>>()

    /** Credit grants by idempotency key: the request they were made for and their answer. */
    val grants = mutableMapOf<String, Pair<JSONObject, JSONObject>>()
    /** When set, the next grant is applied but its answer is lost (503), as a dropped connection would. */
    var loseNextGrantAnswer = false

    /** Support requests, oldest first. */
    val support = mutableListOf<JSONObject>()

    fun serve(c: StubCall): MockResponse? {
        val p = c.path
        return when {
            p == "/v1/admin/model-policies" -> c.only("GET", "PUT") { admin(c); if (c.method == "PUT") savePolicies(c); jsonResponse(adminPolicies(c)) }
            p == "/v1/admin/credits/accounts" -> c.only("GET") { admin(c); jsonResponse(accounts(c)) }
            p == "/v1/admin/credits/grants" -> c.only("POST") { admin(c); grant(c) }
            p == "/v1/admin/credits/costs/dashboard" -> c.only("GET") { admin(c); jsonResponse(dashboard(c)) }
            p == "/v1/admin/credits/costs" -> c.only("GET") { admin(c); jsonResponse(summary(c, costs(c))) }
            p == "/v1/admin/credits/costs/requests" -> c.only("GET") { admin(c); jsonResponse(requests(c)) }
            p.startsWith("/v1/admin/credits/costs/requests/") -> c.only("GET") { admin(c); jsonResponse(costDetail(c)) }
            p == "/v1/admin/credits/provider-prices" -> c.only("GET", "PUT") { admin(c); if (c.method == "PUT") savePrices(c); jsonResponse(priceList(c)) }
            p == "/v1/admin/credits/policy" -> c.only("GET") {
                admin(c); jsonResponse(JSONObject().put("channel", channel(c)).put("enabled", true).put("revision", creditPolicyRevision)
                    .put("monthly_grant_microcredits", api.startingMicrocredits))
            }
            p == "/v1/support/requests" -> c.only("GET", "POST") { if (c.method == "POST") sendSupport(c) else jsonResponse(ownSupport(c)) }
            p == "/v1/admin/support/requests" -> c.only("GET") { admin(c); jsonResponse(inbox(c)) }
            p.matches(Regex("/v1/admin/support/requests/[^/]+/status")) -> c.only("POST") { admin(c); jsonResponse(review(c)) }
            else -> null
        }
    }

    private fun admin(c: StubCall) = api.user(c).also { if (api.modelLab.policyRole(it) != "operator") throw StubError(403, "forbidden") }

    private fun channel(c: StubCall) = StubServer.channels[c.host] ?: "stable"

    private fun query(c: StubCall, name: String): String =
        c.request.requestUrl?.queryParameter(name) ?: Regex("[?&]$name=([^&]*)").find(c.request.path.orEmpty())
            ?.groupValues?.get(1)?.let { URLDecoder.decode(it, "UTF-8") }.orEmpty()

    private fun page(c: StubCall, default: Int) =
        (query(c, "offset").toIntOrNull()?.coerceAtLeast(0) ?: 0) to (query(c, "limit").toIntOrNull()?.coerceIn(1, 100) ?: default)

    // ---- model policies ----

    private fun adminPolicies(c: StubCall) = JSONObject().put("channel", channel(c)).put("revision", api.modelLab.revision)
        .put("policies", JSONObject(api.modelLab.policies.mapValues { JSONObject(it.value.toString()) })).put("catalog", api.modelLab.catalog())

    private fun savePolicies(c: StubCall) {
        val b = c.json()
        val policies = api.modelLab.policies
        if (b.optInt("expected_revision", -1) != api.modelLab.revision) throw StubError(409, "policy_revision_conflict")
        val audience = b.optString("audience")
        if (audience !in policies) throw StubError(400, "invalid_audience")
        val groups = b.getJSONObject("groups")
        val saved = JSONObject(policies.getValue(audience).toString())
        for (name in groups.keys()) {
            if (name !in setOf("dictation", "realtime", "input", "rewrite")) throw StubError(400, "invalid_group")
            val g = groups.getJSONObject(name)
            val allowed = (0 until g.getJSONArray("allowed").length()).map { g.getJSONArray("allowed").getString(it) }
            val known = models.filter { it.audio == (name in setOf("dictation", "realtime")) }.map { it.id }
            if (allowed.isEmpty() || !known.containsAll(allowed) || g.optString("default") !in allowed) throw StubError(400, "invalid_policy")
            if (audience == "user" && allowed.size != 1) throw StubError(400, "invalid_policy")
            saved.put(name, g)
        }
        policies[audience] = saved
        api.modelLab.revision += 1
    }

    // ---- accounts and credit grants ----

    private fun accountJson(a: VoiceApiStub.Account) = JSONObject().put("user_id", a.id).put("email", a.email).put("role", a.role)
        .put("available_microcredits", a.microcredits).put("reserved_microcredits", 0)

    private fun accounts(c: StubCall): JSONObject {
        val q = query(c, "q").trim().lowercase()
        val role = query(c, "role").ifBlank { "all" }
        val (offset, limit) = page(c, 20)
        val found = api.accounts.values.filter { !it.personal && (role == "all" || it.role == role) &&
            (q.isEmpty() || q in it.email.lowercase() || q == it.id.lowercase()) }.sortedBy { it.email }
        return JSONObject().put("channel", channel(c)).put("total", found.size)
            .put("accounts", JSONArray(found.drop(offset).take(limit).map(::accountJson)))
    }

    private fun grant(c: StubCall): MockResponse {
        val b = c.json()
        val key = b.optString("idempotency_key")
        if (key.isBlank()) throw StubError(400, "invalid_request")
        val request = JSONObject().put("user_id", b.opt("user_id")).put("amount_microcredits", b.opt("amount_microcredits")).put("reason", b.opt("reason"))
        grants[key]?.let { (made, answer) ->
            if (made.toString() != request.toString()) throw StubError(422, "idempotency_key_reused")
            return jsonResponse(answer)
        }
        val amount = b.optLong("amount_microcredits")
        if (amount !in 1..1_000_000_000_000_000L || b.optString("reason").isBlank()) throw StubError(422, "invalid_grant")
        val account = api.accounts.values.firstOrNull { it.id == b.optString("user_id") } ?: throw StubError(404, "user_not_found")
        account.microcredits += amount
        account.transactions += JSONObject().put("kind", "grant").put("amount_microcredits", amount).put("reason", b.getString("reason"))
            .put("created_at", System.currentTimeMillis() / 1000)
        val answer = accountJson(account).put("channel", channel(c)).put("grant_id", "grant_" + api.random(6)).put("amount_microcredits", amount)
        grants[key] = request to answer
        if (loseNextGrantAnswer) { loseNextGrantAnswer = false; throw StubError(503, "unavailable") }
        return jsonResponse(answer)
    }

    // ---- costs ----

    private fun reference(m: Model): JSONObject = (if (m.audio) JSONObject().put("unit", "audio").put("audio_usd_per_minute", 0.006)
        else JSONObject().put("unit", "tokens").put("input_usd_per_million", 0.5).put("output_usd_per_million", 1.5)
            .put("cache_read_usd_per_million", 0.05).put("cache_write_usd_per_million", 0.5).put("cache_write_1h_usd_per_million", 1.0))
        .put("source_url", "https://voice-server.example/prices/${m.id}").put("checked_at", "2026-12-01").put("conditions", JSONArray().put("Per request"))

    /** One charge of an account as a cost record: usage follows from the stand-in's charging rule, cost from the prices in force when it was charged. */
    private fun record(a: VoiceApiStub.Account, t: JSONObject): JSONObject {
        val reason = t.optString("reason")
        val model = t.optString("model")
        val known = models.firstOrNull { it.id == model }
        val charged = t.optLong("amount_microcredits")
        val usage = JSONObject()
        val (price, rate) = chargedAt[t] ?: (prices.optJSONObject(model) to usdKrw)
        var cost: Double? = null
        // Writing models are charged by tokens, speech models by audio; a model outside the catalog by its reason.
        val audio = known?.audio ?: (reason != "rewrite")
        if (!audio) {
            val tokens = charged / 100
            usage.put("input_tokens", tokens).put("output_tokens", tokens)
            if (price?.has("input_usd_per_million") == true) cost = tokens * (price.optDouble("input_usd_per_million") + price.optDouble("output_usd_per_million")) / 1e6 * rate
        } else {
            val seconds = charged / 50_000.0
            usage.put("audio_seconds", seconds).put("sent_audio_seconds", seconds)
            if (price?.has("audio_usd_per_minute") == true) cost = seconds / 60 * price.optDouble("audio_usd_per_minute") * rate
        }
        return JSONObject().put("id", t.optString("request_id")).put("user_id", a.id).put("email", a.email).put("model", model)
            .put("stage", if (reason == "rewrite") "edit" else reason).put("status", "completed").put("started_at", Instant.ofEpochSecond(t.optLong("created_at")).toString())
            .put("provider", known?.provider ?: JSONObject.NULL)
            .put("known_cost_krw", cost ?: JSONObject.NULL).put("usage", usage)
            .put("charged_microcredits", charged).put("refunded_microcredits", 0).put("net_microcredits", charged)
            .put("credit_status", if (a.personal) "exempt" else "completed")
    }

    /** The cost records the query's period and filters select, newest first. */
    private fun costs(c: StubCall): List<JSONObject> {
        val start = query(c, "start").toLongOrNull() ?: throw StubError(400, "invalid_range")
        val end = query(c, "end").toLongOrNull() ?: throw StubError(400, "invalid_range")
        val filters = listOf("model", "user_id", "stage", "status", "reasoning_effort").associateWith { query(c, it) }.filterValues { it.isNotBlank() }
        // The period and the order follow each charge's own time (epoch seconds), before it is made a record.
        return api.accounts.values.flatMap { a -> a.transactions.filter { it.optString("kind") == "charge" && it.optLong("created_at") in start until end }.map { a to it } }
            .sortedByDescending { (_, t) -> t.optLong("created_at") }.map { (a, t) -> record(a, t) }
            .filter { r -> filters.all { (k, v) -> r.optString(k) == v } }
    }

    private fun known(rows: List<JSONObject>) = rows.filter { !it.isNull("known_cost_krw") }.sumOf { it.getDouble("known_cost_krw") }

    private fun summary(c: StubCall, rows: List<JSONObject>): JSONObject {
        val usage = JSONObject()
        rows.forEach { r -> val u = r.getJSONObject("usage"); u.keys().forEach { k -> usage.put(k, usage.optDouble(k, 0.0) + u.getDouble(k)) } }
        return JSONObject().put("channel", channel(c)).put("total_requests", rows.size).put("total_calls", rows.size)
            .put("known_cost_krw", known(rows)).put("unknown_calls", rows.count { it.isNull("known_cost_krw") })
            .put("calculated_cost_krw", known(rows)).put("estimated_cost_krw", known(rows)).put("usage", usage)
    }

    private fun dashboard(c: StubCall): JSONObject {
        val rows = costs(c)
        fun ranking(key: String, extra: (JSONObject, JSONObject) -> Unit) = rows.groupBy { it.optString(key) }.map { (id, group) ->
            JSONObject().put(key, id).put("requests", group.size).put("known_cost_krw", known(group)).also { extra(it, group.first()) }
        }.sortedByDescending { it.getDouble("known_cost_krw") }
        val q = query(c, "q").trim().lowercase()
        val users = ranking("user_id") { row, first -> row.put("email", first.optString("email")) }
            .filter { q.isEmpty() || q in it.optString("email").lowercase() || q == it.optString("user_id").lowercase() }
        val (offset, limit) = page(c, 20)
        return JSONObject().put("channel", channel(c)).put("users_total", users.size)
            .put("providers", JSONArray(rows.groupBy { it.opt("provider") }.map { (provider, group) ->
                JSONObject().put("provider", provider).put("calls", group.size).put("known_cost_krw", known(group))
                    .put("unknown_calls", group.count { it.isNull("known_cost_krw") })
            }))
            .put("budget", JSONObject().put("enabled", false))
            .put("models", JSONArray(ranking("model") { row, first -> row.put("name", models.firstOrNull { it.id == first.optString("model") }?.name ?: JSONObject.NULL) }))
            .put("users", JSONArray(users.drop(offset).take(limit)))
    }

    private fun requests(c: StubCall): JSONObject {
        val (offset, limit) = page(c, 50)
        return JSONObject().put("channel", channel(c)).put("requests", JSONArray(costs(c).drop(offset).take(limit).map { r ->
            JSONObject(r.toString()).apply { remove("usage") }
        }))
    }

    private fun costDetail(c: StubCall): JSONObject {
        val id = URLDecoder.decode(c.path.removePrefix("/v1/admin/credits/costs/requests/"), "UTF-8")
        val row = api.accounts.values.flatMap { a -> a.transactions.filter { it.optString("kind") == "charge" && it.optString("request_id") == id }.map { record(a, it) } }
            .firstOrNull() ?: throw StubError(404, "not_found")
        return JSONObject().put("channel", channel(c)).put("request", row.put("calls", JSONArray().put(JSONObject()
            .put("provider", row.opt("provider")).put("model", row.opt("model")).put("known_cost_krw", row.opt("known_cost_krw")).put("usage", row.get("usage")))))
    }

    private fun priceList(c: StubCall) = JSONObject().put("channel", channel(c)).put("revision", priceRevision).put("usd_krw", usdKrw)
        .put("prices", JSONObject(prices.toString()))
        .put("catalog", JSONArray(models.map { JSONObject().put("id", it.id).put("name", it.name).put("provider", it.provider).put("reference_price", reference(it)) }))

    private fun savePrices(c: StubCall) {
        val b = c.json()
        if (b.optInt("expected_revision", -1) != priceRevision) throw StubError(409, "price_revision_conflict")
        val rate = b.optDouble("usd_krw")
        if (!rate.isFinite() || rate <= 0) throw StubError(422, "invalid_exchange_rate")
        val next = b.getJSONObject("prices")
        for (id in next.keys()) {
            val p = next.getJSONObject(id)
            val model = models.firstOrNull { it.id == id } ?: throw StubError(422, "unknown_model")
            val fields = if (model.audio) listOf("audio_usd_per_minute") else listOf("input_usd_per_million", "output_usd_per_million")
            if (fields.any { !p.has(it) || p.optDouble(it, -1.0) < 0 } || !p.optString("source_url").startsWith("https://") ||
                !p.optString("checked_at").matches(Regex("\\d{4}-\\d{2}-\\d{2}"))) throw StubError(422, "invalid_price")
        }
        api.accounts.values.flatMap { it.transactions }.filter { it.optString("kind") == "charge" }
            .forEach { t -> chargedAt.getOrPut(t) { prices.optJSONObject(t.optString("model")) to usdKrw } }
        next.keys().forEach { prices.put(it, next.getJSONObject(it)) }
        usdKrw = rate
        priceRevision += 1
    }

    // ---- support ----

    private fun sendSupport(c: StubCall): MockResponse {
        val a = api.user(c)
        val b = c.json()
        val requestId = b.optString("request_id")
        if (requestId.isBlank()) throw StubError(400, "invalid_request")
        val fields = listOf("category", "message", "app_version", "device")
        support.firstOrNull { it.optString("user_id") == a.id && it.optString("request_id") == requestId }?.let { sent ->
            if (fields.any { sent.optString(it) != b.optString(it) }) throw StubError(409, "support_request_changed")
            return jsonResponse(sent)
        }
        if (b.optString("category") !in setOf("bug", "idea", "other") || b.optString("message").isBlank() || b.optString("message").length > 2000)
            throw StubError(400, "invalid_request")
        val now = Instant.now().truncatedTo(ChronoUnit.SECONDS)
        if (support.count { it.optString("user_id") == a.id && Instant.parse(it.getString("created_at")) > now.minusSeconds(86_400) } >= 5) throw StubError(429, "support_rate_limited")
        val request = JSONObject().put("id", "sup_" + api.random(6)).put("request_id", requestId).put("user_id", a.id).put("email", a.email)
            .put("status", "new").put("created_at", now.toString())
        fields.forEach { request.put(it, b.optString(it)) }
        support += request
        return jsonResponse(request)
    }

    private fun listed(c: StubCall, rows: List<JSONObject>): JSONObject {
        val (offset, limit) = page(c, 50)
        return JSONObject().put("requests", JSONArray(rows.reversed().drop(offset).take(limit).map { JSONObject(it.toString()) }))
    }

    private fun ownSupport(c: StubCall): JSONObject { val a = api.user(c); return listed(c, support.filter { it.optString("user_id") == a.id }) }

    private fun inbox(c: StubCall): JSONObject {
        val category = query(c, "category")
        val status = query(c, "status")
        val q = query(c, "q").lowercase()
        return listed(c, support.filter { (category.isEmpty() || it.optString("category") == category) &&
            (status.isEmpty() || it.optString("status") == status) &&
            (q.isEmpty() || q in it.optString("message").lowercase() || q in it.optString("email").lowercase()) }).put("channel", channel(c))
    }

    private fun review(c: StubCall): JSONObject {
        val id = c.path.split('/')[5]
        val status = c.json().optString("status")
        if (status !in setOf("new", "reviewed")) throw StubError(400, "invalid_status")
        val request = support.firstOrNull { it.optString("id") == id } ?: throw StubError(404, "not_found")
        return JSONObject(request.put("status", status).toString())
    }
}
