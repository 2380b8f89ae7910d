package org.belvotro.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

/** One row of the library: its recording, the screen's state and callbacks, and the dialogs it opens. */
internal class RecordingListItem(
    val recording: StoredRecording,
    val state: RecordingLibraryState,
    val select: (String) -> Unit,
    val play: (String) -> Unit,
    sendIds: MutableState<List<String>>,
    details: MutableState<String?>,
) {
    var sendIds by sendIds
    var details by details
}
