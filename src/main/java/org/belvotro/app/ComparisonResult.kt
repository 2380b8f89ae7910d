/*
 * Builds a comparison result from JSON by mapping each entry of the candidates array through
 * ModelCandidate.from.
 */
package org.belvotro.app

import org.json.JSONException
import org.json.JSONObject

data class ComparisonResult(
    val runId: String?,
    val language: String,
    val transcript: String,
    val candidates: List<ModelCandidate>,
    val targetLanguage: String? = null,
    val writingMode: String = "cleanup",
) {
    companion object {
        /**
         * Throws JSONException when candidates is missing or not an array, and a missing
         * writing_mode falls back to cleanup.
         */
        @Throws(JSONException::class)
        fun from(o: JSONObject): ComparisonResult = ComparisonResult(
            o.nullableString("run_id"),
            o.optString("language"),
            o.optString("transcript"),
            o.getJSONArray("candidates").objects().map(ModelCandidate::from),
            o.nullableString("target_language"),
            o.optString("writing_mode", "cleanup"),
        )
    }
}
