package org.belvotro.app

import org.json.JSONObject

/**
 * The finalizations a server offers ("raw", "cleanup"), read from its "finalizations" array;
 * unknown values are ignored and a missing array offers none.
 */
internal fun parseFinalizations(body: JSONObject): Set<String> {
    val values = body.optJSONArray("finalizations") ?: return emptySet()
    return (0 until values.length()).map { values.optString(it) }.filter { it in setOf("raw", "cleanup") }.toSet()
}
