/*
 * Sends a voice edit as a hand-built multipart POST that carries either a WAV recording or a text
 * instruction, then checks the reply and parses it into a VoiceEditResult. The body is the form
 * fields, then the optional audio part, then the closing boundary. Its byte total is computed
 * before sending so the connection can stream at a fixed length. The reply must echo the request
 * id and version, and its spans are capped and checked against the target.
 */
package org.belvotro.app

import java.io.File
import kotlin.text.Charsets
import org.json.JSONArray

internal suspend fun ApiClient.voiceEditRequest(
    file: File?,
    instruction: String?,
    target: String,
    id: String,
): VoiceEditResult {
    // Exactly one of file or instruction must be non-null, and target must be 1 to 8,000
    // characters.
    require((file == null) != (instruction == null) && target.length in 1..8_000)
    val boundary = "belvotro-edit-$id"
    val fields = mapOf(
        "target" to target,
        "request_id" to id,
        "idempotency_key" to id,
        "edit_scope_version" to "1",
        "target_scope" to writingOptions.targetScope,
        "locale" to locale,
        "stt_model" to sttModelId,
        "model" to editModelId,
        "dictionary" to JSONArray(dictionary).toString(),
    ) + effortFields(true) +
        instruction?.let { mapOf("instruction" to it) }.orEmpty()
    val prefix = buildString {
        fields.forEach { (name, value) ->
            append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"")
                .append(name).append("\"\r\n\r\n").append(value).append("\r\n")
        }
        // The audio part's headers end here so the file bytes can be streamed straight after them.
        if (file != null) append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"audio\"; filename=\"edit.wav\"\r\nContent-Type: audio/wav\r\n\r\n")
    }.toByteArray(Charsets.UTF_8)
    // A leading CRLF is needed only after raw audio, because every text field already ends with
    // one.
    val suffix = "${if (file == null) "" else "\r\n"}--$boundary--\r\n".toByteArray(Charsets.UTF_8)
    val connection = connection("/v1/voice-edits")
    try {
        ensureVoiceActive()
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        // The declared length must equal the bytes written: for example, 400 + 1,000 + 30 = 1,430.
        connection.setFixedLengthStreamingMode(prefix.size + (file?.length() ?: 0L) + suffix.size)
        connection.outputStream.use { output ->
            output.write(prefix)
            file?.inputStream()?.use { it.copyTo(output) }
            output.write(suffix)
        }
        val body = read(connection)
        if (
            body.getString("request_id") != id ||
            body.getString("processing_version") != "voice-edits-v1"
        ) {
            throw ApiFailure("invalid_voice_edit")
        }
        val edits = body.getJSONArray("edits")
        // More than 128 spans is treated as an invalid reply.
        if (edits.length() > 128) throw ApiFailure("invalid_voice_edit")
        val parsed = List(edits.length()) { index ->
            val item = edits.getJSONObject(index)
            VoiceEditSpan(
                item.getInt("start"),
                item.getInt("end"),
                item.getString("old"),
                item.getString("new"),
                if (item.isNull("choice_group")) null else item.getInt("choice_group"),
            )
        }
        // An empty span list skips validation.
        if (parsed.isNotEmpty() && !validateVoiceEdits(target, parsed)) {
            throw ApiFailure("invalid_voice_edit")
        }
        return VoiceEditResult(
            id,
            body.getString("instruction"),
            parsed,
            body.getBoolean("requires_confirmation"),
            body.getBoolean("blocked"),
            body.optString("message"),
        )
    } finally {
        connection.disconnect()
    }
}
