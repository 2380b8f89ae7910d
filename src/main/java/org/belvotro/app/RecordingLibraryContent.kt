package org.belvotro.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

/**
 * What the library's list items (controls, notice, retention) read: the screen's state, whether
 * actions are enabled, its callbacks, and the dialog state they open.
 */
internal class RecordingLibraryContent(
    val settings: AppSettings,
    val state: RecordingLibraryState,
    val controls: Boolean,
    val selectAll: () -> Unit,
    val cancel: () -> Unit,
    val refresh: () -> Unit,
    val recordingActive: Boolean,
    sendIds: MutableState<List<String>>,
    deleteSent: MutableState<Boolean>,
    confirmDelete: MutableState<Boolean>,
) {
    var sendIds by sendIds
    var deleteSent by deleteSent
    var confirmDelete by confirmDelete
    val notice: String? get() = state.notice
}
