/*
 * Holds the outcome of one voice request: transcript, produced text, review flag, and optional
 * translation and writing-mode details.
 */
package org.belvotro.app

data class VoiceResult(
    val requestId: String,
    val transcript: String,
    val text: String,
    val review: Boolean,
    val runId: String? = null,
    val modelId: String = "",
    val language: String = "",
    val sourceText: String? = null,
    val targetLanguage: String? = null,
    val writingMode: String = "cleanup",
)
