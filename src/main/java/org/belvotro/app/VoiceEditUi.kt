/*
 * Groups voice editing state: target, result, translation language, chosen sets, message, and
 * cleanup, undo and busy flags.
 */
package org.belvotro.app

/**
 * Every field defaults to null, false or empty.
 */
data class VoiceEditUi(
    val target: VoiceEditTarget? = null,
    val result: VoiceEditResult? = null,
    val translationLanguage: String? = null,
    val automaticCleanup: Boolean = false,
    val chosen: Map<Int, Set<Int>> = emptyMap(),
    val message: String = "",
    val undo: Boolean = false,
    val busy: Boolean = false,
)
