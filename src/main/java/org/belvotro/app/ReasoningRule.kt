/*
 * Describes which reasoning efforts are allowed and the default to use, stored and restored as
 * JSON.
 */
package org.belvotro.app

import org.json.JSONArray
import org.json.JSONObject

data class ReasoningRule(val allowed: List<String>, val default: String) {
    /**
     * With allowed ["low","high"] and default "high", `resolve("low")` gives "low", while
     * `resolve("low", true)` gives "high"; it returns null if the default is not allowed.
     */
    fun resolve(selected: String?, fixed: Boolean = false) = when {
        !fixed && selected in allowed -> selected
        default in allowed -> default
        else -> null
    }

    fun json() = JSONObject().put("allowed", JSONArray(allowed)).put("default", default)

    companion object {
        // Entries outside `reasoningEfforts` are dropped, but `default` is kept as given.
        fun from(o: JSONObject) = ReasoningRule(
            o.getJSONArray("allowed").strings().filter { it in reasoningEfforts },
            o.getString("default"),
        )
    }
}
