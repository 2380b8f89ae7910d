// Stands in for the account part of the Belvotro voice API (https://voice-server.example): the plan
// list (GET /v1/plans), upgrade interest (POST /v1/account/plan-request; recorded only, as the store
// answers unpaid: no payment is taken and the plan stays), invitation codes (POST /v1/account/invite),
// the account export (GET /v1/account/export, NDJSON) and the operators' writing profiles
// (GET/PUT /v1/admin/writing-profiles). State is held in memory next to VoiceApiStub's accounts.
package org.belvotro.app.stubs

import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject

class AccountApiStub(val api: VoiceApiStub) {
    class Plan(val id: String, val name: String, val monthlyPrice: String?, val annualPrice: String?)

    val plans = listOf(
        Plan("free", "Free", null, null),
        Plan("pro", "Pro", "US$ 9", null),
        Plan("ultra", "Ultra", "US$ 19", "US$ 190"),
    )
    /** Products an upgrade interest may name, by the plan they are for. */
    private val products = mapOf("pro_monthly" to "pro", "ultra_monthly" to "ultra", "ultra_annual" to "ultra")

    /** Upgrade interests per account id (products, in order). */
    val interests = mutableMapOf<String, MutableList<String>>()
    /** Invitation codes the server knows, with the account id each is reserved for (null: free). */
    val invites = mutableMapOf<String, String?>("WELCOME-2026" to null)

    /** Writing profiles: operation → quality → (model, effort), with a revision moved on by each save. */
    var profileRevision = 1
    val profiles = JSONObject().apply {
        for (operation in listOf("dictation", "create", "revise")) put(operation, JSONObject().apply {
            put("default", JSONObject().put("model_id", "sonnet").put("reasoning_effort", "medium"))
            put("enhanced", JSONObject().put("model_id", "sonnet").put("reasoning_effort", "high"))
        })
    }

    fun serve(c: StubCall): MockResponse? = when (c.path) {
        "/v1/plans" -> c.only("GET") { jsonResponse(planList()) }
        "/v1/account/plan-request" -> c.only("POST") { planRequest(c) }
        "/v1/account/invite" -> c.only("POST") { invite(c) }
        "/v1/account/export" -> c.only("GET") { export(c) }
        "/v1/admin/writing-profiles" -> c.only("GET", "PUT") { writingProfiles(c) }
        else -> null
    }

    private fun planList() = JSONObject().put("plans", org.json.JSONArray().apply {
        plans.forEach { p ->
            put(JSONObject().put("id", p.id).put("name", p.name)
                .put("monthly_price", p.monthlyPrice ?: JSONObject.NULL).put("annual_price", p.annualPrice ?: JSONObject.NULL))
        }
    })

    private fun planRequest(c: StubCall): MockResponse {
        val a = api.payer(c)
        if (a.personal) throw StubError(403, "forbidden")
        val product = c.json().optString("product")
        if (product !in products) throw StubError(400, "invalid_request")
        interests.getOrPut(a.id) { mutableListOf() } += product
        return jsonResponse(JSONObject().put("product", product).put("status", "interest_recorded")
            .put("payment", "none").put("plan", a.plan))
    }

    private fun invite(c: StubCall): MockResponse {
        val a = api.payer(c)
        val code = c.json().optString("code").trim().uppercase()
        if (code !in invites) throw StubError(404, "invite_not_found")
        if (invites.values.any { it == a.id }) throw StubError(409, "invite_already_registered")
        if (invites[code] != null) throw StubError(409, "invite_unavailable")
        if (a.plan != "free") throw StubError(409, "invite_first_subscription_only")
        invites[code] = a.id
        return jsonResponse(JSONObject().put("code", code).put("reserved", true))
    }

    /** One JSON object a line: the profile, then each transaction and upgrade interest. */
    private fun export(c: StubCall): MockResponse {
        val a = api.user(c)
        val lines = listOf(JSONObject().put("type", "account").put("account", api.profile(a))) +
            a.transactions.map { JSONObject().put("type", "transaction").put("transaction", it) } +
            interests[a.id].orEmpty().map { JSONObject().put("type", "plan_request").put("product", it) }
        return MockResponse().setHeader("Content-Type", "application/x-ndjson").setBody(lines.joinToString("") { "$it\n" })
    }

    private fun writingProfiles(c: StubCall): MockResponse {
        val a = api.user(c)
        if (a.role != "admin" && a.role != "operator") throw StubError(403, "forbidden")
        if (c.method == "PUT") {
            val b = c.json()
            if (b.optInt("expected_revision") != profileRevision) throw StubError(409, "revision_conflict")
            val incoming = b.getJSONObject("profiles")
            for (operation in profiles.keys()) for (quality in listOf("default", "enhanced")) {
                val item = incoming.getJSONObject(operation).getJSONObject(quality)
                if (item.optString("model_id").isBlank() || item.optString("reasoning_effort").isBlank()) throw StubError(400, "invalid_request")
            }
            for (operation in profiles.keys().asSequence().toList()) profiles.put(operation, incoming.getJSONObject(operation))
            profileRevision++
        }
        return jsonResponse(JSONObject().put("revision", profileRevision).put("profiles", profiles))
    }
}
