/*
 * Holds immutable panel state; the defaults describe a closed, idle panel with kind "auto", caret
 * scope and no candidate.
 */
package org.belvotro.app

data class WritingAssistUi(
    val open: Boolean = false,
    val busy: Boolean = false,
    val awaitingText: Boolean = false,
    val message: String = "",
    val source: String = "",
    val candidate: String? = null,
    val kind: String = "auto",
    val stale: Boolean = false,
    val canUndo: Boolean = false,
    val quoteCredits: Int? = null,
    val enhanced: Boolean = false,
    val applied: Boolean = false,
    val targetScope: String = "caret",
)
