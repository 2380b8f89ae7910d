package org.belvotro.app

import org.json.JSONObject

/** The reasoning-effort levels a policy group can select. */
val reasoningEfforts = listOf("none", "low", "medium", "high", "xhigh", "max")

/** The four policy groups, in order. */
internal val policyGroups = listOf("dictation", "realtime", "input", "rewrite")

/**
 * Parses [json] into the four named groups. When the `input` group is missing, it reads the
 * `rewrite` key instead.
 */
internal fun parseGroups(json: JSONObject) =
    policyGroups.associateWith { name ->
        PolicyGroup.from(json.optJSONObject(name) ?: json.getJSONObject(if (name == "input") "rewrite" else name))
    }

/** Serialises [groups] into one JSON object keyed by group name. */
internal fun groupsJson(groups: Map<String, PolicyGroup>): JSONObject =
    JSONObject().also { json -> groups.forEach { (name, group) -> json.put(name, group.json()) } }
