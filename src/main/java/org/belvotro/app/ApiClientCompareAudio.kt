package org.belvotro.app

import java.io.File
import org.json.JSONArray

/**
 * Sends one recording to be transcribed by each of the given models and rewritten by one rewrite
 * model; the reply must answer this request with exactly those models.
 */
internal suspend fun ApiClient.compareAudioRequest(
    requestId: String,
    models: List<String>,
    rewriteModelId: String,
    audio: File,
): AudioComparisonResult {
    // The id doubles as the multipart boundary, so it is held to the URL-safe set.
    require(requestId.matches(Regex("[A-Za-z0-9_-]{8,80}")))
    val fields = mapOf(
        "request_id" to requestId,
        "idempotency_key" to requestId,
        "models" to JSONArray(models).toString(),
        "rewrite_model" to rewriteModelId,
        "locale" to locale,
        "dictionary" to JSONArray(dictionary).toString(),
    )
    val body = sendWav("/v1/model-lab/audio", "belvotro-lab-$requestId", fields, audio, "lab.wav")
    return AudioComparisonResult.from(body, requestId, models, rewriteModelId)
}
