/*
 * Composable text labels for the recording library's bulk-action buttons; only the select-all
 * label reads the state.
 */
package org.belvotro.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun SelectAllLabel(state: RecordingLibraryState) {
    // Matches selectAll(): with everything selected the same button clears the selection.
    Text(
        appText(
            if (state.recordings.isNotEmpty() && state.selected.size == state.recordings.size) {
                // An empty list never counts as all selected, so it keeps showing select all.
                R.string.recordings_deselect_all
            } else {
                R.string.recordings_select_all
            },
        ),
    )
}

@Composable
internal fun SendSelectedLabel(state: RecordingLibraryState) {
    Text(appText(R.string.recordings_send_selected))
}

@Composable
internal fun DeleteSentLabel(state: RecordingLibraryState) {
    Text(appText(R.string.recordings_delete_selected))
}
