/*
 * Builds an admin model-policy snapshot from JSON: channel, revision, per-role policy groups and
 * the catalog's speech-to-text and rewrite model lists.
 */
package org.belvotro.app

import org.json.JSONArray
import org.json.JSONObject

data class AdminModelPolicies(
    val channel: String,
    val revision: Int,
    val policies: Map<String, Map<String, PolicyGroup>>,
    val stt: List<SttModelChoice>,
    val rewrite: List<ModelChoice>,
) {
    companion object {
        fun from(o: JSONObject): AdminModelPolicies {
            val catalog = o.getJSONObject("catalog")
            // Only tester and user policies are read, and other roles are ignored; a missing key
            // or wrong type makes the org.json getters throw.
            return AdminModelPolicies(
                channel = o.getString("channel"),
                revision = o.getInt("revision"),
                policies = listOf("tester", "user").associateWith { role ->
                    parseGroups(o.getJSONObject("policies").getJSONObject(role))
                },
                stt = catalog.getJSONArray("stt_models").objects().map(SttModelChoice::from),
                rewrite = catalog.getJSONArray("rewrite_models").objects().map(ModelChoice::from),
            )
        }
    }
}
