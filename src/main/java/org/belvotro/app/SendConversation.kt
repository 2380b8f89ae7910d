/*
 * Uploads a WAV recording and its form fields as one streamed multipart POST, then parses the
 * reply into a ConversationResult. The inputs are checked first: the id pattern, two different
 * languages from ko, en and ja, and an optional source language that must be one of those two. The
 * body length is known before sending.
 */
package org.belvotro.app

import java.io.File
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.json.JSONArray

internal suspend fun ApiClient.conversationRequest(id: String, languageA: String, languageB: String, sourceLanguage: String?, file: File): ConversationResult {
    require(id.matches(Regex("[A-Za-z0-9_-]{8,80}")) && languageA in listOf("ko", "en", "ja") && languageB in listOf("ko", "en", "ja") && languageA != languageB)
    currentCoroutineContext().ensureActive(); require(sourceLanguage == null || sourceLanguage in listOf(languageA, languageB))
    // The boundary includes the request id. The dictionary is sent as a JSON array string, and
    // source_language is added only when it is non-null.
    val b = "belvotro-conversation-$id"; val fields = mapOf("request_id" to id, "language_a" to languageA, "language_b" to languageB, "stt_model" to sttModelId, "model" to modelId, "dictionary" to JSONArray(dictionary).toString()) + effortFields() + (sourceLanguage?.let { mapOf("source_language" to it) } ?: emptyMap())
    // Multipart body: one part per form field, then the header of the audio part; the file and the closing boundary follow.
    val head = StringBuilder().apply { fields.forEach { (name, value) -> append("--$b\r\nContent-Disposition: form-data; name=\"$name\"\r\n\r\n$value\r\n") } }.append("--$b\r\nContent-Disposition: form-data; name=\"audio\"; filename=\"conversation.wav\"\r\nContent-Type: audio/wav\r\n\r\n").toString().toByteArray(); val tail = "\r\n--$b--\r\n".toByteArray(); val c = connection("/v1/conversations")
    // The fixed length must equal the head, file and tail bytes exactly, so the file's size at
    // length() and at copy time must match or the stream write fails.
    try { ensureVoiceActive(); c.apply { requestMethod = "POST"; doOutput = true; setRequestProperty("Content-Type", "multipart/form-data; boundary=$b"); setFixedLengthStreamingMode(head.size.toLong() + file.length() + tail.size); outputStream.use { out -> out.write(head); file.inputStream().use { it.copyTo(out) }; out.write(tail) } }
    return ConversationResult.from(read(c), id, languageA, languageB) } finally { c.disconnect() }
}
