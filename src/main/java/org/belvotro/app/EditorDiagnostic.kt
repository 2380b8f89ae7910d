/*
 * Pairs an editor failure with the app, Android version and field state seen at that moment, and
 * renders them as a plain-text report.
 */
package org.belvotro.app

data class EditorDiagnostic(
    val failure: EditorFailure,
    val app: String?,
    val androidVersion: Int,
    val connection: Boolean,
    val focusedNode: Boolean,
    val editableNode: Boolean,
    val fieldIdPresent: Boolean,
) {
    /**
     * A null app prints as an empty value after its label.
     */
    fun report(): String = """
        Belvotro ${BuildConfig.VERSION_NAME}
        Android: $androidVersion
        reason: ${failure.name}
        app: ${app.orEmpty()}
        connection: $connection
        focused_node: $focusedNode
        editable_node: $editableNode
        field_id_present: $fieldIdPresent
    """.trimIndent()
}
