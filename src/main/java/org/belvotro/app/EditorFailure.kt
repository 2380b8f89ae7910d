/*
 * Lists the reasons an editor operation can fail, each tied to a string resource that supplies its
 * user-facing message.
 */
package org.belvotro.app

enum class EditorFailure(private val messageId: Int) {
    NO_CONNECTION(R.string.editor_no_connection),
    NOT_TEXT_EDITOR(R.string.editor_not_text_editor),
    PROTECTED_EDITOR(R.string.editor_protected_editor),
    WINDOW_MISMATCH(R.string.editor_window_mismatch),
    UNKNOWN_FIELD(R.string.editor_unknown_field),
    NO_SURROUNDING_TEXT(R.string.editor_no_surrounding_text),
    INVALID_SELECTION(R.string.editor_invalid_selection),
    TOO_MUCH_TEXT(R.string.editor_too_much_text);

    /**
     * The text is looked up again on every read rather than stored.
     */
    val message: String get() = appText(messageId)
}
