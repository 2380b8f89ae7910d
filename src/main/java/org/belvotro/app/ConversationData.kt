/*
 * Turns a server response into the conversation recognition modes the app can offer. Servers that
 * send no mode list get a single Whisper fallback.
 */
package org.belvotro.app

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

@Throws(JSONException::class)
fun parseConversationModes(body: JSONObject): List<ConversationRecognitionChoice> {
    val modes = body.getJSONArray("modes")
    // A missing id, available or entitled field makes the get calls throw JSONException, while
    // model and background_turns fall back to defaults. Ids other than whisper and realtime are
    // dropped after parsing, and the rest keep server order.
    return (0 until modes.length()).map { i ->
        val mode = modes.getJSONObject(i)
        ConversationRecognitionChoice(
            id = mode.getString("id"),
            available = mode.getBoolean("available"),
            entitled = mode.getBoolean("entitled"),
            reason = mode.nullableString("reason"),
            model = mode.optString("model"),
            backgroundTurns = mode.optBoolean("background_turns", false)
        )
    }.filter { listOf("whisper", "realtime").contains(it.id) }
}

// Single Whisper mode for servers that do not list conversation modes.
fun legacyConversationModes() = listOf(
    ConversationRecognitionChoice(
        id = "whisper",
        available = true,
        entitled = true,
        reason = null,
        model = "Whisper"
    )
)
