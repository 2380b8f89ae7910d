/*
 * Holds editor text captured from position offset, with start and end relative to it, and maps
 * absolute document positions into that captured text.
 */
package org.belvotro.app

data class EditEditorState(
    val identity: String,
    val connection: Any,
    val text: String,
    val start: Int,
    val end: Int,
    val offset: Int = 0,
    val complete: Boolean = false,
    val documentEnd: Int? = null,
) {
    val absoluteStart: Int get() = offset + start
    val absoluteEnd: Int get() = offset + end

    // True when the absolute range [lo, hi] lies inside the captured text.
    fun covers(lo: Int, hi: Int): Boolean {
        // Widening to Long stops offset plus length from overflowing; offset 10 with five
        // characters covers ranges ending at 15 or less.
        return lo >= offset && hi >= lo && hi <= offset.toLong() + text.length
    }

    fun slice(lo: Int, hi: Int): String? = if (covers(lo, hi)) text.substring(lo - offset, hi - offset) else null
}
