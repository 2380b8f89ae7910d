/*
 * Posts one command to /v1/commands as a multipart form, carrying either a WAV recording or a
 * typed instruction. The text fields are encoded into a preamble, the audio is streamed after it,
 * and a closing suffix follows. The total length is computed before writing so the body can stream
 * at a fixed length. The reply is parsed against the same request id.
 */
package org.belvotro.app

import java.io.File
import java.time.ZoneId
import org.json.JSONArray

internal suspend fun ApiClient.commandRequest(
    audio: File?,
    transcript: String?,
    requestId: String,
    target: String,
    reference: String,
): CommandResult {
    // Exactly one of recorded audio or a typed instruction is sent.
    require((audio == null) != (transcript == null) && Regex("[A-Za-z0-9_-]{8,80}").matches(requestId))
    // The request id is held to letters, digits, _ and -, so it is safe inside the boundary and
    // makes it unique per request.
    val boundary = "belvotro-command-$requestId"
    val fields = mapOf(
        "request_id" to requestId,
        "idempotency_key" to requestId,
        "target" to target,
        "reference" to reference,
        "edit_scope_version" to "1",
        "target_scope" to writingOptions.targetScope,
        "timezone" to ZoneId.systemDefault().id,
        "locale" to locale,
        "dictionary" to JSONArray(dictionary).toString(),
        "stt_model" to sttModelId,
        "input_model" to modelId,
        "rewrite_model" to editModelId,
    ) + writingOptions.inputReasoningEffort?.let { mapOf("input_effort" to it) }.orEmpty() +
        writingOptions.editReasoningEffort?.let { mapOf("rewrite_effort" to it) }.orEmpty() +
        transcript?.let { mapOf("instruction" to it) }.orEmpty()
    val preamble = buildString {
        fields.forEach { (name, value) ->
            append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(name)
                .append("\"\r\n\r\n").append(value).append("\r\n")
        }
        if (audio != null)
            append("--").append(boundary)
                .append("\r\nContent-Disposition: form-data; name=\"audio\"; filename=\"command.wav\"\r\nContent-Type: audio/wav\r\n\r\n")
    }.toByteArray()
    // With audio, a CRLF ends the file part before the closing boundary; without audio, the last
    // text field already ended with one.
    val suffix = ((if (audio != null) "\r\n" else "") + "--$boundary--\r\n").toByteArray()
    val connection = connection("/v1/commands")
    try {
        ensureVoiceActive()
        connection.requestMethod = "POST"; connection.doOutput = true
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        // This must equal the bytes actually written: preamble plus file size plus suffix, for
        // example 500 + 32000 + 40 = 32540.
        connection.setFixedLengthStreamingMode((preamble.size + (audio?.length() ?: 0L) + suffix.size).toLong())
        connection.outputStream.use { output ->
            output.write(preamble)
            audio?.inputStream()?.use { it.copyTo(output) }
            output.write(suffix)
        }
        return CommandResult.parse(read(connection), requestId)
    } finally {
        // This runs even when writing or parsing throws.
        connection.disconnect()
    }
}
