/*
 * Carries one request's instruction, proposed edit spans, confirmation and blocked flags, and
 * message.
 */
package org.belvotro.app

data class VoiceEditResult(
    val requestId: String,
    val instruction: String,
    val edits: List<VoiceEditSpan>,
    val confirmation: Boolean,
    val blocked: Boolean,
    val message: String = "",
)
