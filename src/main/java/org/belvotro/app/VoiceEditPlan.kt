package org.belvotro.app

/**
 * The Long sum keeps offset plus length from overflowing past Int.MAX_VALUE.
 */
fun validObservation(editor: EditEditorState) =
    editor.offset >= 0 && editor.offset.toLong() + editor.text.length <= Integer.MAX_VALUE &&
        editor.start in 0..editor.text.length && editor.end in 0..editor.text.length

fun sameEditObservation(
    actual: EditEditorState?,
    expected: EditEditorState?,
    lo: Int,
    hi: Int,
) = actual != null &&
    expected != null &&
    actual.identity == expected.identity &&
    actual.connection === expected.connection &&
    actual.absoluteStart == expected.absoluteStart &&
    actual.absoluteEnd == expected.absoluteEnd &&
    actual.covers(lo, hi) &&
    expected.covers(lo, hi) &&
    run {
        // Only the overlap of both observed windows is compared; disjoint windows give a > b and
        // fail.
        val a = maxOf(actual.offset, expected.offset)
        val b = minOf(actual.offset + actual.text.length, expected.offset + expected.text.length)
        a <= b && actual.slice(a, b) == expected.slice(a, b)
    }

/**
 * A position is a boundary unless it sits between a high and a low surrogate, which would split
 * one character.
 */
fun boundary(text: String, at: Int) =
    at in 0..text.length &&
        (at <= 0 || at >= text.length || !text[at - 1].isHighSurrogate() || !text[at].isLowSurrogate())

// Checks that every edit matches the text, stays on character boundaries, does not overlap
// another edit, and that the edited text stays within the length limit.
fun validateVoiceEdits(text: String, edits: List<VoiceEditSpan>): Boolean {
    if (edits.isEmpty() || edits.size > 128) return false
    val ordered = edits.sortedBy { it.start }
    if (
        ordered.any {
            // An empty edit is only accepted as an insertion at 0 into empty text; elsewhere empty
            // ranges are refused.
            it.start < 0 ||
                (it.end <= it.start && !(text.isEmpty() && it.start == 0 && it.end == 0)) ||
                it.end > text.length ||
                !boundary(text, it.start) ||
                !boundary(text, it.end) ||
                text.substring(it.start, it.end) != it.old ||
                it.new.length > 8000 ||
                it.old == it.new
        }
    ) return false
    // After sorting by start, each edit must end at or before the next one begins; touching edges
    // are allowed.
    if (ordered.zipWithNext().any { (a, b) -> a.end > b.start }) return false
    // The sum runs in Long so that many large insertions cannot overflow Int before the 8000 limit
    // is checked.
    val resultLength = text.length.toLong() + edits.sumOf { it.new.length.toLong() - it.old.length }
    return resultLength <= 8000L
}

// Applies the edits only after validation, from the last one back so earlier offsets stay valid.
fun editedText(text: String, edits: List<VoiceEditSpan>): String {
    require(validateVoiceEdits(text, edits))
    var result = text
    edits.sortedByDescending { it.start }.forEach { edit ->
        result = result.substring(0, edit.start) + edit.new + result.substring(edit.end)
    }
    return result
}

// Builds the edits that undo the given ones, with offsets shifted into the edited text.
fun inverseVoiceEdits(edits: List<VoiceEditSpan>): List<VoiceEditSpan> {
    var offset = 0
    return edits
        .sortedBy { it.start }
        .map { edit ->
            val start = edit.start + offset
            // Later edits shift by the net growth of earlier ones, e.g. replacing "ab" with "xyz"
            // moves the next start by 1.
            offset += edit.new.length - edit.old.length
            VoiceEditSpan(start, start + edit.new.length, edit.new, edit.old)
        }
        .asReversed()
        .sortedBy { it.start }
}
