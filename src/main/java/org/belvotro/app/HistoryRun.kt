/*
 * Holds one saved dictation run and rebuilds it from its JSON record: the companion's from reads
 * each field, hands each candidate to ModelCandidate.from and packs the optional feedback object.
 */
package org.belvotro.app

import org.json.JSONObject

data class HistoryRun(
    val id: String,
    val createdAt: String,
    val source: String,
    val language: String,
    val transcript: String,
    val candidates: List<ModelCandidate>,
    val feedback: FeedbackResult?,
    val targetLanguage: String? = null,
    val writingMode: String = "cleanup",
) {
    companion object {
        /**
         * Only id and candidates are required, because getString and getJSONArray throw
         * JSONException when they are missing; other text fields fall back to empty strings, and
         * writing_mode falls back to cleanup.
         */
        fun from(o: JSONObject): HistoryRun {
            // Feedback stays null when the key is missing or does not hold an object.
            val feedback = o.optJSONObject("feedback")
            return HistoryRun(
                id = o.getString("id"),
                createdAt = o.optString("created_at"),
                source = o.optString("source"),
                language = o.optString("language"),
                transcript = o.optString("transcript"),
                candidates = o.getJSONArray("candidates").objects().map { ModelCandidate.from(it) },
                feedback = feedback?.let {
                    FeedbackResult(it.nullableString("model_id"), it.optString("verdict"), it.optString("reason"))
                },
                targetLanguage = o.nullableString("target_language"),
                writingMode = o.optString("writing_mode", "cleanup"),
            )
        }
    }
}
