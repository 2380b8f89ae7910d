/*
 * Lets voice edits read, replace and select text; ranged reads default to full reads.
 */
package org.belvotro.app

interface VoiceEditEditor {
    fun read(): EditEditorState?
    fun readRange(start: Int, end: Int): EditEditorState? = read()
    fun replace(value: String): Boolean
    fun select(start: Int, end: Int): Boolean
}
