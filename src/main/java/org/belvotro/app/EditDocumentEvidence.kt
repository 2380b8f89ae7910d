/*
 * Assignable global hook taking a string and EditEditorState, null until set.
 */
package org.belvotro.app

object EditDocumentEvidence {
    var end: ((String, EditEditorState) -> Int?)? = null
}
