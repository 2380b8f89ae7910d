/*
 * Holds one group's allowed ids, a default and optional per-id reasoning rules; edits return
 * copies, and the group round-trips through JSON.
 */
package org.belvotro.app

import org.json.JSONArray
import org.json.JSONObject

data class PolicyGroup(
    val allowed: List<String>,
    val default: String,
    val reasoning: Map<String, ReasoningRule> = emptyMap(),
) {
    fun json(): JSONObject = JSONObject()
        .put("allowed", JSONArray(allowed))
        .put("default", default)
        .apply {
            // The reasoning object is written only when non-empty, and rules for ids that are not
            // allowed are left out.
            if (reasoning.isNotEmpty()) {
                put(
                    "reasoning",
                    JSONObject().apply {
                        reasoning
                            .filterKeys { it in allowed }
                            .forEach { (id, rule) -> put(id, rule.json()) }
                    },
                )
            }
        }

    fun toggle(id: String): PolicyGroup {
        // The default can never be toggled off; any other id flips in or out of allowed.
        if (id == default) return this
        return copy(allowed = if (id in allowed) allowed - id else allowed + id)
    }

    fun choose(id: String, fixed: Boolean): PolicyGroup =
        copy(allowed = if (fixed) listOf(id) else (allowed + id).distinct(), default = id)

    fun seeded(choice: ModelChoice?): PolicyGroup {
        if (choice == null || choice.id in reasoning || choice.reasoningEfforts.isEmpty()) return this
        val supported = choice.reasoningEfforts
        // Uses the choice's default effort when supported, else the first; a model that already
        // has a rule or lists no efforts is left unchanged.
        val effort = choice.reasoningDefault?.takeIf { it in supported } ?: supported.first()
        return copy(reasoning = reasoning + (choice.id to ReasoningRule(listOf(effort), effort)))
    }

    companion object {
        fun from(o: JSONObject): PolicyGroup = PolicyGroup(
            allowed = o.getJSONArray("allowed").strings(),
            default = o.getString("default"),
            reasoning = o.optJSONObject("reasoning")?.let { values ->
                values.keys().asSequence().associateWith { id -> ReasoningRule.from(values.getJSONObject(id)) }
            } ?: emptyMap(),
        )
    }
}
