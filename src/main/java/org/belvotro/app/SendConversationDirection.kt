/*
 * Sets the source language of an existing conversation with a small JSON POST and parses the reply
 * into a ConversationResult.
 */
package org.belvotro.app

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.json.JSONObject

internal suspend fun ApiClient.conversationDirectionRequest(id: String, languageA: String, languageB: String, sourceLanguage: String): ConversationResult {
    require(id.matches(Regex("[A-Za-z0-9_-]{8,80}")) && sourceLanguage in listOf(languageA, languageB))
    currentCoroutineContext().ensureActive(); val payload = JSONObject().put("source_language", sourceLanguage).toString().toByteArray()
    return connection("/v1/conversations/$id/direction").let { c -> try {
        ensureVoiceActive(); c.requestMethod = "POST"; c.doOutput = true; c.setRequestProperty("Content-Type", "application/json"); c.setFixedLengthStreamingMode(payload.size); c.outputStream.use { it.write(payload) }
        // A result with status ready whose source language differs from the requested one is
        // rejected as invalid_translation. Other statuses are returned unchecked.
        ConversationResult.from(read(c), id, languageA, languageB).also { if (it.status == "ready" && it.sourceLanguage != sourceLanguage) throw ApiFailure("invalid_translation") }
    } finally { c.disconnect() } }
}
