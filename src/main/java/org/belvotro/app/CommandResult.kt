/*
 * Turns a JSON command response into a typed result. parse rejects any response whose request_id,
 * processing_version or kind does not match before it reads the instruction, kind and data fields.
 * edits later pulls the edit spans out of that data object each time it is called.
 */
package org.belvotro.app

import org.json.JSONException
import org.json.JSONObject

data class CommandResult(
    val requestId: String,
    val instruction: String,
    val kind: String,
    val data: JSONObject,
) {
    val text: String get() = data.optString("text")

    /**
     * Builds a fresh list on every call. It throws JSONException if "edits" is missing or an entry
     * lacks start, end, old or new.
     */
    fun edits(): List<VoiceEditSpan> {
        val values = data.getJSONArray("edits")
        // More than 128 spans fails with IllegalArgumentException before any span is read.
        require(values.length() <= 128)
        return (0 until values.length()).map { index ->
            val value = values.getJSONObject(index)
            // A choice_group that is absent or JSON null becomes a null group, not an error.
            val choiceGroup = if (value.isNull("choice_group")) {
                null
            } else {
                value.getInt("choice_group")
            }
            VoiceEditSpan(
                value.getInt("start"),
                value.getInt("end"),
                value.getString("old"),
                value.getString("new"),
                choiceGroup,
            )
        }
    }

    companion object {
        /**
         * The kind check runs first, so unknown kinds never reach the field reads that can throw
         * JSONException.
         */
        @Throws(JSONException::class, ApiFailure::class)
        fun parse(value: JSONObject, id: String): CommandResult {
            val actions = setOf(
                "edit",
                "draft",
                "note",
                "calendar",
                "search",
                "map",
                "route",
                "alarm",
                "timer",
                "screen",
                "undo",
                "restore",
                "shortcut",
                "clarify",
            )
            // Only accept results for this request, in the expected format and of a known kind.
            if (
                value.optString("request_id") != id ||
                value.optString("processing_version") != "commands-v1" ||
                value.optString("kind") !in actions
            ) {
                throw ApiFailure("invalid_command_result")
            }
            // The id argument is stored, and the check above guarantees it equals the response's
            // request_id.
            return CommandResult(
                id,
                value.getString("instruction"),
                value.getString("kind"),
                value.getJSONObject("data"),
            )
        }
    }
}
