/*
 * Builds one model's result from a JSON object, with defaults for optional fields and for token
 * counts that may appear under either of two key names.
 */
package org.belvotro.app

import org.json.JSONObject

data class ModelCandidate(val modelId: String, val name: String, val provider: String, val model: String,
                          val status: String, val text: String, val review: Boolean, val seconds: Double?,
                          val error: String?, val sourceText: String? = null, val targetLanguage: String? = null,
                          val inputTokens: Int = 0, val outputTokens: Int = 0,
                          val writingMode: String = "cleanup", val vendor: String = "") {
    companion object { fun from(o: JSONObject) = ModelCandidate(
        o.getString("model_id"), o.optString("name"), o.optString("provider"), o.optString("model"),
        o.optString("status"), o.optString("final_text"), o.optBoolean("requires_review"),
        if (o.isNull("seconds")) null else o.optDouble("seconds").takeIf { it.isFinite() },
        o.nullableString("error_code"), o.nullableString("source_text"), o.nullableString("target_language"),
        o.optJSONObject("usage")?.optInt("prompt_tokens", o.optJSONObject("usage")?.optInt("input_tokens") ?: 0) ?: 0,
        o.optJSONObject("usage")?.optInt("completion_tokens", o.optJSONObject("usage")?.optInt("output_tokens") ?: 0) ?: 0,
        o.optString("writing_mode", "cleanup"), o.optString("vendor"))
    }
}
