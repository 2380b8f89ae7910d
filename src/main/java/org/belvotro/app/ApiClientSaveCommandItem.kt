/*
 * Writes one command-data entry with a PUT on the IO dispatcher and returns the JSON that read
 * parses from the reply.
 */
package org.belvotro.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Stores a single phrase, note or shortcut entry under its id.
internal suspend fun ApiClient.saveCommandItemRequest(
    kind: String,
    id: String,
    body: JSONObject,
): JSONObject =
    withContext(Dispatchers.IO) {
        // Both kind and id become URL path segments, so they are checked against a fixed list and
        // a 32-character lowercase hex pattern first.
        require(kind in listOf("phrases", "notes", "shortcuts"))
        require(id.matches(Regex("[a-f0-9]{32}")))
        requireEntry()
        val connection = connection("/v1/command-data/$kind/$id")
        val data = body.toString().toByteArray(Charsets.UTF_8)
        try {
            connection.requestMethod = "PUT"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setFixedLengthStreamingMode(data.size)
            connection.outputStream.use { it.write(data) }
            // Disconnects after a successful read, while the catch disconnects and rethrows on any
            // failure.
            read(connection).also { connection.disconnect() }
        } catch (failure: Throwable) {
            connection.disconnect()
            throw failure
        }
    }
