/*
 * Turns a monitoring JSON object into an immutable summary of run counts and per-language,
 * per-model statistics. The companion's from reads the top-level counters, where optInt yields 0
 * for absent keys, and maps each by_language_model element to a ModelStats; a missing array gives
 * an empty list.
 */
package org.belvotro.app

import org.json.JSONObject

data class MonitorSummary(
    val total: Int,
    val comparisons: Int,
    val feedbackCount: Int,
    val noneGood: Int,
    val stats: List<ModelStats>,
) {
    companion object {
        fun from(o: JSONObject) = MonitorSummary(
            total = o.optInt("total_runs"),
            comparisons = o.optInt("comparisons"),
            feedbackCount = o.optInt("feedback_count"),
            noneGood = o.optInt("none_good_count"),
            stats = o.optJSONArray("by_language_model")?.objects()?.map {
                // medianSeconds is null when the key is absent or JSON null, and also when
                // optDouble returns NaN or infinity, so a non-numeric value never reaches callers.
                ModelStats(
                    language = it.optString("language"),
                    modelId = it.optString("model_id"),
                    name = it.optString("name"),
                    runs = it.optInt("runs"),
                    successes = it.optInt("successes"),
                    errors = it.optInt("errors"),
                    preferred = it.optInt("preferred_count"),
                    medianSeconds = if (it.isNull("median_seconds")) null
                             else it.optDouble("median_seconds").takeIf { v -> v.isFinite() },
                    targetLanguage = it.nullableString("target_language"),
                    inputTokens = it.optInt("input_tokens"),
                    outputTokens = it.optInt("output_tokens"),
                )
            } ?: emptyList(),
        )
    }
}
