/*
 * Turns one candidate object from the comparison response into a typed row. The companion's from
 * requires the model id, transcript and final text to be strings, status to be ready, empty or
 * error, and the review flag to be Boolean. Other text falls back to optString defaults, and the
 * timings and cost become null when absent, non-finite or negative.
 */
package org.belvotro.app

import org.json.JSONObject

data class AudioModelCandidate(val modelId: String, val name: String, val provider: String, val vendor: String, val model: String, val status: String, val transcript: String, val finalText: String, val review: Boolean, val seconds: Double?, val sttSeconds: Double?, val rewriteSeconds: Double?, val estimatedSttCostUsd: Double?, val error: String?) {
    companion object {
        fun from(o: JSONObject): AudioModelCandidate {
            // These checks run before construction, so the getString and getBoolean calls below
            // cannot throw for these keys.
            if (
                o.opt("model_id") !is String ||
                o.optString("status") !in setOf("ready", "empty", "error") ||
                o.opt("transcript") !is String ||
                o.opt("final_text") !is String ||
                o.opt("requires_review") !is Boolean
            ) throw ApiFailure("invalid_rewrite")
            return AudioModelCandidate(o.getString("model_id"), o.optString("name"), o.optString("provider"), o.optString("vendor"), o.optString("model"), o.getString("status"), o.getString("transcript"), o.getString("final_text"), o.getBoolean("requires_review"), o.optionalNumber("seconds"), o.optionalNumber("stt_seconds"), o.optionalNumber("rewrite_seconds"), o.optionalNumber("estimated_stt_cost_usd"), o.nullableString("error_code"))
        }
    }
}
