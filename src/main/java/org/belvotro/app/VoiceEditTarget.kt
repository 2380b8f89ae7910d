package org.belvotro.app

/**
 * The part of an editor a voice edit, command or writing request works on: lo and hi are relative
 * to editor.text, and scope is "selection", "paragraph" or "caret".
 */
data class VoiceEditTarget(
    val editor: EditEditorState,
    val lo: Int,
    val hi: Int,
    val text: String,
    val scope: String,
) {
    val absoluteLo: Int get() = editor.offset + lo
    val absoluteHi: Int get() = editor.offset + hi

    companion object {
        /**
         * The selection, or with paragraph the paragraph around the caret; null when the
         * observation is invalid, the paragraph's ends lie outside the observed text, or the text
         * is longer than 8,000 characters.
         */
        fun capture(editor: EditEditorState?, paragraph: Boolean): VoiceEditTarget? {
            if (editor == null || !validObservation(editor)) return null
            val text = editor.text
            var lo = minOf(editor.start, editor.end)
            var hi = maxOf(editor.start, editor.end)
            val scope = if (lo != hi) "selection" else if (paragraph) "paragraph" else return null
            if (lo == hi) {
                lo = text.lastIndexOf('\n', lo - 1) + 1
                hi = text.indexOf('\n', hi).let { if (it < 0) text.length else it }
                // An end at the edge of the observed window is a paragraph end only when the window
                // reaches the document's start or end.
                if (lo == 0 && editor.offset > 0 && !editor.complete) return null
                if (hi == text.length && !editor.complete && editor.documentEnd != editor.offset + text.length) return null
            }
            if (hi - lo > 8_000 || !boundary(text, lo) || !boundary(text, hi)) return null
            return VoiceEditTarget(editor, lo, hi, text.substring(lo, hi), scope)
        }

        /** The caret position, replacing the selected text if there is one. */
        fun caret(editor: EditEditorState): VoiceEditTarget? {
            if (!validObservation(editor)) return null
            val lo = minOf(editor.start, editor.end)
            val hi = maxOf(editor.start, editor.end)
            if (hi - lo > 8_000) return null
            return VoiceEditTarget(editor, lo, hi, editor.text.substring(lo, hi), "caret")
        }
    }
}
