package org.belvotro.app

// Replaces the text old in the range [start, end) with new.
data class VoiceEditSpan(
    val start: Int,
    val end: Int,
    val old: String,
    val new: String,
    val choiceGroup: Int? = null,
)
