/*
 * Holds one channel's model access policy parsed from JSON, and picks the model a group uses,
 * falling back to the group default when selection is not allowed.
 */
package org.belvotro.app

import org.json.JSONObject

data class ModelAccessPolicy(val channel: String, val revision: Int, val role: String,
                             val canSelect: Boolean, val canCompare: Boolean, val canManage: Boolean,
                             val groups: Map<String, PolicyGroup>, val credits: JSONObject? = null) {
    fun resolve(group: String, selected: String): String {
        // getValue throws when the group key is absent, so callers must pass a group that exists
        // in groups.
        val policyGroup = groups.getValue(group)
        // The operator role keeps any selection, even one outside allowed, while others need
        // canSelect and an allowed model.
        return if (role == "operator" || (canSelect && selected in policyGroup.allowed)) selected else policyGroup.default
    }
    companion object { fun from(o: JSONObject) = ModelAccessPolicy(
        o.getString("channel"), o.getInt("revision"), o.getString("role"),
        o.optBoolean("can_select_models"), o.optBoolean("can_compare_models"), o.optBoolean("can_manage_models"),
        parseGroups(o.getJSONObject("groups")), o.optJSONObject("credits")) }
}
