package org.belvotro.app

import org.json.JSONObject

/**
 * Finalizations defaults to empty, so a bare choice lists no finalization options.
 */
data class DictationModeChoice(
    val id: String,
    val available: Boolean,
    val entitled: Boolean,
    val reason: String?,
    val finalizations: Set<String> = emptySet(),
    val continuousPreview: Boolean = false,
    val startFinalization: Boolean = false,
)

/**
 * Reads GET /v1/dictation-modes. A missing modes list, id, available or entitled throws; the
 * finalizations, continuous_preview and start_finalization fields fall back to the defaults above.
 */
fun parseDictationModes(body: JSONObject): List<DictationModeChoice> =
    body.getJSONArray("modes").objects().map { mode ->
        DictationModeChoice(
            id = mode.getString("id"),
            available = mode.getBoolean("available"),
            entitled = mode.getBoolean("entitled"),
            reason = mode.nullableString("reason"),
            finalizations = mode.optJSONArray("finalizations")
                ?.let { list -> List(list.length()) { list.getString(it) }.toSet() }.orEmpty(),
            continuousPreview = mode.optBoolean("continuous_preview"),
            startFinalization = mode.optBoolean("start_finalization"),
        )
    }
