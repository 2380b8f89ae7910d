/*
 * Immutable command panel state that starts closed, idle, without result, target or choices, and
 * unable to apply.
 */
package org.belvotro.app

data class CommandUi(
    val open: Boolean = false,
    val busy: Boolean = false,
    val result: CommandResult? = null,
    val message: String = "",
    val target: VoiceEditTarget? = null,
    val chosen: Map<Int, Set<Int>> = emptyMap(),
    val canApply: Boolean = false,
)
