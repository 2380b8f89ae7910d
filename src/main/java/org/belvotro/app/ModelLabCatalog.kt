/*
 * Parses the model lab catalog JSON, filling defaults for missing fields and passing nested arrays
 * and the policy object to their own parsers.
 */
package org.belvotro.app

import org.json.JSONObject
import kotlin.ranges.coerceIn

/** Model lab catalog parsed from the server's JSON. */
data class ModelLabCatalog(
    val available: Boolean,
    val defaultStt: String,
    val sttModels: List<SttModelChoice>,
    val rewriteModels: List<ModelChoice>,
    val maxModels: Int,
    val maxAudioSeconds: Int,
    val defaultRealtimeStt: String = "gpt-live-transcribe",
    val policy: ModelAccessPolicy? = null,
) {
    companion object {
        /**
         * A missing "available" reads as false, absent arrays become empty lists and an absent
         * policy becomes null. The limits are clamped: max_models 10 gives 4, 0 gives 1, and
         * max_audio_seconds 90 gives 60.
         */
        fun from(o: JSONObject): ModelLabCatalog = ModelLabCatalog(
            available = o.optBoolean("available"),
            defaultStt = o.optString("default_stt", "whisper"),
            sttModels = o.optJSONArray("stt_models")?.objects()
                ?.map(SttModelChoice::from).orEmpty(),
            rewriteModels = o.optJSONArray("rewrite_models")?.objects()
                ?.map(ModelChoice::from).orEmpty(),
            maxModels = o.optInt("max_models", 4).coerceIn(1, 4),
            maxAudioSeconds = o.optInt("max_audio_seconds", 60).coerceIn(1, 60),
            defaultRealtimeStt = o.optString("default_realtime_stt", "gpt-live-transcribe"),
            policy = o.optJSONObject("policy")?.let(ModelAccessPolicy::from),
        )
    }
}
