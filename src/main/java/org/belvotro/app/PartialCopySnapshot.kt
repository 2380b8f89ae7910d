/*
 * Scans a fixed text once for runs of ASCII digits joined by single hyphens, at least seven digits
 * long, and records each with a context range around it. Each run is first gathered as a looser
 * cluster of digits, spaces, decimal marks and dashes. The cluster is trimmed of horizontal space
 * at both ends and kept only if it passes the strict test.
 */
package org.belvotro.app

internal class PartialCopySnapshot(val text: String) {
    /**
     * Built once at construction; every read returns the same list.
     */
    val candidates: List<PartialCopyCandidate> = findCandidates()

    fun selectedText(range: PartialCopyRange): String? = selectedText(range.start, range.end)

    fun selectedText(start: Int, end: Int): String? {
        // Reversed endpoints are swapped, so (5, 2) reads the same as (2, 5); out-of-range or
        // empty spans give null rather than throwing.
        val low = minOf(start, end)
        val high = maxOf(start, end)
        if (low < 0 || high > text.length || low == high) return null
        return text.substring(low, high)
    }

    private fun findCandidates(): List<PartialCopyCandidate> {
        val result = mutableListOf<PartialCopyCandidate>()
        var cursor = 0
        while (cursor < text.length) {
            if (!text[cursor].isNumberClusterCharacter()) {
                cursor += 1
                continue
            }
            // Each pass consumes a whole cluster, so the cursor always advances and clusters never
            // overlap.
            val clusterStart = cursor
            while (cursor < text.length && text[cursor].isNumberClusterCharacter()) {
                cursor += 1
            }
            val clusterEnd = cursor
            // The backward skip is floored at start, so an all-space cluster becomes an empty
            // span, which the test rejects.
            val start = text.skipHorizontalSpaceForward(clusterStart, clusterEnd)
            val end = text.skipHorizontalSpaceBackward(clusterEnd, start)
            // In "call 555-1234 now" the cluster is " 555-1234 ", which is trimmed to seven digits
            // and passes; "555 1234" fails on its inner space.
            if (text.subSequence(start, end).isCompleteCandidate()) {
                result += PartialCopyCandidate(
                    PartialCopyRange(start, end),
                    contextRange(start, end),
                )
            }
        }
        return result.toList()
    }

    // Digits with single hyphens between them, ending in a digit, at least seven digits in total.
    private fun CharSequence.isCompleteCandidate(): Boolean {
        if (isEmpty()) return false
        var digits = 0
        var lastWasDigit = false
        // The returns inside this inline lambda leave the whole function, so a leading hyphen or
        // two hyphens in a row fail at once.
        forEachIndexed { _, character ->
            when {
                character in '0'..'9' -> {
                    digits += 1
                    lastWasDigit = true
                }

                character == '-' -> {
                    if (!lastWasDigit) return false
                    lastWasDigit = false
                }

                else -> return false
            }
        }
        return lastWasDigit && digits >= 7
    }

    // Widens the range by up to 24 characters each way, stopping at line breaks and keeping surrogate pairs whole.
    private fun contextRange(start: Int, end: Int): PartialCopyRange {
        var contextStart = start
        var contextEnd = end
        // Each side stops on its own, so the context can be lopsided near a line break or either
        // end of the text.
        repeat(24) {
            if (contextStart > 0 && !text[contextStart - 1].isLineBreak()) {
                contextStart -= if (contextStart > 1 && text[contextStart - 1].isLowSurrogate() &&
                    text[contextStart - 2].isHighSurrogate()
                ) {
                    2
                } else {
                    1
                }
            }
            if (contextEnd < text.length && !text[contextEnd].isLineBreak()) {
                contextEnd += if (text[contextEnd].isHighSurrogate() && contextEnd + 1 < text.length &&
                    text[contextEnd + 1].isLowSurrogate()
                ) {
                    2
                } else {
                    1
                }
            }
        }
        return PartialCopyRange(contextStart, contextEnd)
    }

    /**
     * This is looser than the final test, so "1234567.89" forms one cluster that fails instead of
     * yielding a passing "1234567".
     */
    private fun Char.isNumberClusterCharacter(): Boolean =
        isDigit() || isHorizontalSpace() || this == '.' || this == '．' || this == '٫' ||
            this == '-' || Character.getType(this) == Character.DASH_PUNCTUATION.toInt() || this == '\u2212' ||
            this == '\u00AD'

    private fun Char.isHorizontalSpace(): Boolean =
        !isLineBreak() && (isWhitespace() || Character.isSpaceChar(this))

    private fun Char.isLineBreak(): Boolean =
        this == '\n' || this == '\r' || this == '\u0085' || this == '\u2028' ||
            this == '\u2029'

    private fun String.skipHorizontalSpaceForward(start: Int, end: Int): Int {
        var index = start
        while (index < end && this[index].isHorizontalSpace()) {
            index += 1
        }
        return index
    }

    private fun String.skipHorizontalSpaceBackward(end: Int, floor: Int): Int {
        var index = end
        while (index > floor && this[index - 1].isHorizontalSpace()) {
            index -= 1
        }
        return index
    }
}
