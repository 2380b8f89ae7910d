/*
 * Parses an audio-comparison JSON response into a typed result and rejects any response that does
 * not match its request. The companion's from checks the request id and the rewrite model id. It
 * then builds each candidate through AudioModelCandidate.from, checks the candidate set and bounds
 * the audio length, throwing ApiFailure on any mismatch.
 */
package org.belvotro.app

import org.json.JSONObject

data class AudioComparisonResult(
    val requestId: String,
    val audioSeconds: Double,
    val language: String,
    val rewriteModel: ModelChoice,
    val candidates: List<AudioModelCandidate>,
) {
    companion object {
        // Accepts the response only if it answers this request, with the same rewrite model and exactly the requested candidates.
        fun from(o: JSONObject, requestId: String, modelIds: List<String>, rewriteModel: String): AudioComparisonResult {
            if (o.optString("request_id") != requestId || o.optJSONObject("rewrite_model")?.optString("id") != rewriteModel) {
                throw ApiFailure("invalid_rewrite")
            }
            val rows = o.getJSONArray("candidates").objects().map(AudioModelCandidate::from)
            // The size check catches duplicates that the set comparison hides: rows a, b, b
            // against requested a, b give equal sets but sizes 3 and 2.
            if (rows.size != modelIds.size || rows.map { it.modelId }.toSet() != modelIds.toSet()) throw ApiFailure("invalid_rewrite")
            val audioSeconds = o.optionalNumber("audio_seconds")?.takeIf { it > 0 && it <= 60.1 } ?: throw ApiFailure("invalid_audio")
            return AudioComparisonResult(requestId, audioSeconds, o.optString("language"), ModelChoice.from(o.getJSONObject("rewrite_model")), rows)
        }
    }
}
