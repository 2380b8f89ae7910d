/*
 * Describes one recognition option: its id, model, availability, entitlement and optional reason.
 */
package org.belvotro.app

data class ConversationRecognitionChoice(
    val id: String,
    val available: Boolean,
    val entitled: Boolean,
    val reason: String?,
    val model: String,
    val backgroundTurns: Boolean = false,
)
