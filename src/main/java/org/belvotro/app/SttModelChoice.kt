package org.belvotro.app

import org.json.JSONObject

/**
 * One choice in the STT model picker, parsed from a server JSON object.
 *
 * @property id          Choice id.
 * @property name        Human-readable label.
 * @property provider    Provider of the choice.
 * @property vendor      Vendor of the choice.
 * @property model       STT model name.
 * @property mode        Defaults to "file" when absent.
 * @property available   Whether the choice can be used.
 * @property supportsDictation Whether the choice can be used for dictation.
 * @property costPerAudioHourUsd Estimated cost per audio hour, in USD.
 * @property unavailableReason Reason the choice is unavailable, if any.
 * @property supportsRealtime Whether the choice supports realtime STT.
 * @property realtimeAvailable Whether realtime STT is available for the choice.
 * @property realtimeUnavailableReason Reason realtime STT is unavailable, if any.
 * @property realtimeBehavior "streaming" or "on_stop"; any other value becomes null.
 */
data class SttModelChoice(
    val id: String,
    val name: String,
    val provider: String,
    val vendor: String,
    val model: String,
    val mode: String,
    val available: Boolean,
    val supportsDictation: Boolean,
    val costPerAudioHourUsd: Double?,
    val unavailableReason: String? = null,
    val supportsRealtime: Boolean = false,
    val realtimeAvailable: Boolean = false,
    val realtimeUnavailableReason: String? = null,
    val realtimeBehavior: String? = null,
) {
    /**
     * Parsing is lenient: only "id" is required and a missing "id" throws. Other absent fields
     * default to the org.json opt values, so strings become empty and flags become false rather
     * than failing.
     */
    companion object {
        /**
         * A missing cost stays null rather than zero, so a free choice can be told apart from one
         * with an unknown cost.
         */
        fun from(o: JSONObject): SttModelChoice {
            // Any realtime_behavior value other than "streaming" or "on_stop" is dropped to null,
            // so callers only ever see one of those two values or null.
            return SttModelChoice(
                id = o.getString("id"),
                name = o.optString("name"),
                provider = o.optString("provider"),
                vendor = o.optString("vendor"),
                model = o.optString("model"),
                mode = o.optString("mode", "file"),
                available = o.optBoolean("available"),
                supportsDictation = o.optBoolean("supports_dictation"),
                costPerAudioHourUsd = o.optionalNumber("cost_per_audio_hour_usd"),
                unavailableReason = o.nullableString("unavailable_reason"),
                supportsRealtime = o.optBoolean("supports_realtime"),
                realtimeAvailable = o.optBoolean("realtime_available"),
                realtimeUnavailableReason = o.nullableString("realtime_unavailable_reason"),
                realtimeBehavior = o.nullableString("realtime_behavior")?.takeIf { it in setOf("streaming", "on_stop") },
            )
        }
    }
}
