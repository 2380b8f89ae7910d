/*
 * Builds one catalog model row from a JSON object. Reasoning efforts outside the supported set are
 * dropped while parsing.
 */
package org.belvotro.app

import org.json.JSONObject

/** Model row from the catalog. Reasoning efforts are limited to the supported set. */
data class ModelChoice(
    val id: String,
    val name: String,
    val provider: String,
    val model: String,
    val vendor: String = "",
    val available: Boolean = true,
    val unavailableReason: String? = null,
    val reasoningEfforts: List<String> = emptyList(),
    val reasoningDefault: String? = null,
) {
    companion object {
        fun from(o: JSONObject): ModelChoice {
            // getString throws when "id" is missing, so a row without an id fails to parse.
            val id = o.getString("id")
            // A missing array gives an empty list. Inside the companion, reasoningEfforts cannot
            // be this row's property, so the filter checks membership in the set of that name in
            // scope and keeps only the entries it contains.
            val efforts = o.optJSONArray("reasoning_efforts")?.strings().orEmpty()
                .filter { it in reasoningEfforts }
            return ModelChoice(
                id = id,
                name = o.optString("name"),
                provider = o.optString("provider"),
                model = o.optString("model"),
                vendor = o.optString("vendor"),
                available = o.optBoolean("available", true),
                unavailableReason = o.nullableString("unavailable_reason"),
                reasoningEfforts = efforts,
                reasoningDefault = o.nullableString("reasoning_default"),
            )
        }
    }
}
