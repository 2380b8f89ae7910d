/*
 * Builds a JSON rewrite request on the IO dispatcher from the transcript and the client's
 * dictionary, model, locale, history flag and writing options, then passes its UTF-8 bytes to
 * voiceRequest through encodeVoiceBody.
 */
package org.belvotro.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// Sends a transcript with the client's dictionary, model, locale and writing options to be rewritten.
internal suspend fun ApiClient.rewriteRequest(id: String, text: String): VoiceResult =
    withContext(Dispatchers.IO) {
        // The same id is sent as both request_id and idempotency_key, and it must be 8 to 80
        // letters, digits, underscores or hyphens, or require throws before anything is built.
        require(id.matches(Regex("[A-Za-z0-9_-]{8,80}")))
        val body =
            JSONObject()
                .put("request_id", id)
                .put("idempotency_key", id)
                .put("transcript", text)
                .put("dictionary", JSONArray(dictionary))
                .put(
                    "model",
                    editModelId,
                ).put("locale", locale)
                .put("record_history", recordHistory)
        writingOptions.editReasoningEffort?.let { body.put("reasoning_effort", it) }
        targetLanguage?.let { body.put("target_language", it) }
        // tone_strength is converted with toInt and tone_examples is wrapped in a JSONArray, while
        // every other writing field is put as given.
        writingFields(writingOptions).forEach { (k, v) ->
            body.put(
                k,
                when (k) {
                    "tone_strength" -> v.toInt()
                    "tone_examples" -> JSONArray(v)
                    else -> v
                },
            )
        }
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        voiceRequest { encodeVoiceBody(bytes, id) }
    }
