/*
 * Checks a JSON response against the expected request id and a fixed processing version, then
 * builds an immutable result with its transcript, optional candidate and question, operation
 * version, profile fields and edit spans. Any failed check throws
 * ApiFailure("invalid_writing_result").
 */
package org.belvotro.app

import org.json.JSONObject

data class WritingAssistResult(
    val requestId: String,
    val kind: String,
    val transcript: String,
    val candidate: String?,
    val question: String?,
    val operationVersion: Int,
    val profile: String?,
    val effort: String?,
    val edits: List<VoiceEditSpan> = emptyList(),
) {
    companion object {
        fun parse(body: JSONObject, expectedId: String): WritingAssistResult {
            // org.json getString throws if a key is missing, so both keys are required.
            if (
                body.getString("request_id") != expectedId ||
                body.getString("processing_version") != "writing-assist-v1"
            ) throw ApiFailure("invalid_writing_result")
            val kind = body.getString("kind")
            if (kind !in setOf("create", "revise", "followup", "dictation", "clarify", "outside")) {
                throw ApiFailure("invalid_writing_result")
            }
            // isNull is true for both a missing key and JSON null, so either case gives a null
            // candidate.
            val candidate = if (body.isNull("candidate")) null else body.optString("candidate")
            val edits = body.optJSONArray("edits")
            // A missing edits array gives an empty list; each entry must have start, end, old and
            // new.
            val parsedEdits = (0 until (edits?.length() ?: 0)).map { index ->
                val edit = requireNotNull(edits).getJSONObject(index)
                VoiceEditSpan(
                    edit.getInt("start"),
                    edit.getInt("end"),
                    edit.getString("old"),
                    edit.getString("new"),
                )
            }
            // An empty candidate is allowed only when the result is a single pure deletion.
            val allowsEmptyCandidate = candidate == "" &&
                kind in setOf("revise", "followup") &&
                parsedEdits.size == 1 &&
                parsedEdits[0].new.isEmpty() &&
                parsedEdits[0].old.isNotEmpty()
            // allowsEmptyCandidate needs exactly "", so a whitespace-only candidate always throws.
            // A revise result with one edit whose old is "x" and new is "" passes, while the same
            // input with kind create throws. Over 8000 characters always throws.
            if (
                candidate != null &&
                ((candidate.isBlank() && !allowsEmptyCandidate) || candidate.length > 8000)
            ) throw ApiFailure("invalid_writing_result")
            // Without a profile object, both profile and effort stay null.
            val profile = body.optJSONObject("profile")
            return WritingAssistResult(
                expectedId,
                kind,
                body.getString("transcript"),
                candidate,
                if (body.isNull("question")) null else body.optString("question"),
                body.getInt("operation_version"),
                profile?.optString("model_id"),
                profile?.optString("reasoning_effort"),
                parsedEdits,
            )
        }
    }
}
