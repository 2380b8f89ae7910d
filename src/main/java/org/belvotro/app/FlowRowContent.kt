/*
 * Builds the library's action buttons. Select-all and refresh are always shown, while send and
 * delete appear only when at least one recording is selected. Each button either writes shared
 * content state or calls a callback.
 */
package org.belvotro.app

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
internal fun RecordingLibraryContent.ControlButtons() {
    TextButton(
        onClick = selectAll,
        enabled = controls && state.recordings.isNotEmpty(),
        content = { SelectAllLabel(state) },
    )
    if (state.selected.isNotEmpty()) {
        // Copies the current selection into a new list, so later selection changes don't alter the
        // list handed to sendIds.
        val send = remember(sendIds, state) { { sendIds = state.selected.toList() } }
        TextButton(
            onClick = send,
            enabled = controls,
            content = { SendSelectedLabel(state) },
        )
        val deleteSelected = remember(deleteSent, confirmDelete) {
            {
                deleteSent = true
                confirmDelete = true
            }
        }
        TextButton(
            onClick = deleteSelected,
            enabled = controls,
            content = { DeleteSentLabel(state) },
        )
    }
    // While busy, the same button cancels instead of refreshing. It is disabled whenever a
    // recording is active.
    TextButton(
        onClick = if (state.busy) cancel else refresh,
        enabled = !recordingActive,
        content = { RefreshButtonText(state) },
    )
}
