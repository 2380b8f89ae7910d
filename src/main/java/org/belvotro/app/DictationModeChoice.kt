package org.belvotro.app

/**
 * Finalizations defaults to empty, so a bare choice lists no finalization options.
 */
data class DictationModeChoice(
    val id: String,
    val available: Boolean,
    val entitled: Boolean,
    val reason: String?,
    val finalizations: Set<String> = emptySet(),
    val continuousPreview: Boolean = false,
    val startFinalization: Boolean = false,
)
