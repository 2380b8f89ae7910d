/*
 * Streams a multipart POST to /test-recordings on the IO dispatcher, made of a head with
 * recording_id and each metadata field, then the raw file bytes, then the closing boundary. The
 * server's recording_id must match the normalized id, or ApiFailure is thrown. The connection is
 * disconnected on success and in the catch before rethrowing.
 */
package org.belvotro.app

import java.io.File
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Uploads a test recording with its metadata as multipart form data and checks the recording id the server returns.
internal suspend fun ApiClient.uploadTestRecordingRequest(
    file: File,
    id: String,
    metadata: JSONObject,
): JSONObject =
    withContext(Dispatchers.IO) {
        // ApiClient.uploadTestRecording already runs this under voiceRequest, so it is not wrapped
        // again here.
        run {
            require(id.matches(Regex("[A-Za-z0-9_-]{8,80}")))
            // A random UUID with its hyphens stripped makes it unlikely that the boundary text
            // appears inside the file or the field values.
            val boundary = "VooiseTest" + UUID.randomUUID().toString().replace("-", "")
            val head =
                multipart(
                    boundary,
                    listOf("recording_id" to id) + metadata.keys().asSequence().map { it to metadata.getString(it) }.toList(),
                )
            val tail = "\r\n--$boundary--\r\n".toByteArray(Charsets.UTF_8)
            val connection = connection("/test-recordings")
            try {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty(
                    "Content-Type",
                    "multipart/form-data; boundary=$boundary",
                )
                // Fixed-length streaming needs the exact byte total, so the head size, the file
                // length and the tail size are added before anything is written.
                connection.setFixedLengthStreamingMode(head.size + file.length() + tail.size)
                connection.outputStream.use { body ->
                    body.write(head)
                    file.inputStream().use { it.copyTo(body) }
                    body.write(tail)
                }
                val saved = read(connection)
                val recordingId = saved.getString("recording_id")
                // The returned id is compared with the request id lowercased and without hyphens,
                // so "Ab-12_cd-34" must come back as "ab12_cd34".
                if (recordingId != id.replace("-", "").lowercase(Locale.ROOT)) {
                    throw ApiFailure("invalid_recording")
                }
                connection.disconnect()
                saved
            } catch (failure: Throwable) {
                connection.disconnect()
                throw failure
            }
        }
    }
