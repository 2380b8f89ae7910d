/*
 * Parses a translation response JSON into an immutable result and rejects any body whose request
 * id, status or texts disagree with what the caller asked for. Optional fields fall back to
 * defaults.
 */
package org.belvotro.app

import org.json.JSONObject

data class ConversationResult(
    val requestId: String,
    val status: String,
    val transcript: String,
    val sourceLanguage: String?,
    val targetLanguage: String?,
    val sourceText: String,
    val finalText: String,
    val requiresReview: Boolean,
    val reviewReasons: List<String> = emptyList(),
    val modelId: String = "",
    val languageProbability: Double? = null,
    val recognitionMode: String = "whisper",
    val recognitionModel: String = "",
) {
    companion object {
        fun from(body: JSONObject, id: String, languageA: String, languageB: String): ConversationResult {
            val status = body.getString("status")
            val source = body.nullableString("source_language")
            val target = body.nullableString("target_language")
            // Missing or non-string values become empty strings rather than failing, so only
            // transcript is mandatory.
            val finalText = body.opt("final_text") as? String ?: ""
            val sourceText = body.opt("source_text") as? String ?: ""
            val transcript = body.opt("transcript") as? String
                ?: throw ApiFailure("invalid_translation")
            val requiresReview = body.optBoolean("requires_review", false)
            val pair = listOf(languageA, languageB)
            // A valid pair needs two distinct languages, both drawn from the caller's pair. For
            // example, with the pair (en, de), en→de is accepted but en→en and fr→de are not.
            val hasValidPair = source in pair && target in pair && source != target
            // The echoed id must match and the status must be one of three values. A ready status
            // also needs a valid pair and non-blank texts, and any other status must carry no
            // final text.
            if (body.optString("request_id") != id ||
                status !in listOf("ready", "empty", "needs_direction") ||
                (status == "ready" && (!hasValidPair || finalText.isBlank() || sourceText.isBlank())) ||
                (status != "ready" && finalText.isNotBlank())
            ) throw ApiFailure("invalid_translation")
            return ConversationResult(
                id,
                status,
                transcript,
                source,
                target,
                sourceText,
                finalText,
                requiresReview,
                body.optJSONArray("review_reasons")?.let { reasons ->
                    List(reasons.length()) { reasons.getString(it) }
                } ?: emptyList(),
                body.optString("model_id"),
                if (body.isNull("language_probability")) null
                else body.optDouble("language_probability").takeIf { it.isFinite() },
                body.optString("recognition_mode", "whisper"),
                body.optString("recognition_model"),
            )
        }
    }
}
