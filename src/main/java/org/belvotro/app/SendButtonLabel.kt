/*
 * Picks the send label in priority order: sent once sentId is set, then retry for a pending
 * upload, otherwise send. A sent recording reads sent even when pendingUpload is true.
 */
package org.belvotro.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RecordingListItem.SendButtonLabel() {
    Text(
        appText(
            when {
                recording.sentId != null -> R.string.recordings_sent
                recording.pendingUpload -> R.string.recordings_retry
                else -> R.string.recordings_send_file
            },
        ),
    )
}
