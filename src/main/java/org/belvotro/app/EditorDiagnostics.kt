/*
 * Keeps only the latest editor diagnostic in a state flow; each record replaces the previous one,
 * and observers see null until the first.
 */
package org.belvotro.app

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object EditorDiagnostics {
    private val mutable = MutableStateFlow<EditorDiagnostic?>(null)
    val latest: StateFlow<EditorDiagnostic?> = mutable.asStateFlow()

    fun record(diagnostic: EditorDiagnostic) { mutable.value = diagnostic }
}
