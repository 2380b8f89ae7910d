/*
 * Labels a row's play button stop when this recording's id matches the playing id, otherwise play.
 */
package org.belvotro.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RecordingListItem.PlayButtonLabel() {
    Text(
        appText(
            if (state.playingId == recording.id) {
                R.string.recordings_stop_play
            } else {
                R.string.recordings_play
            },
        ),
    )
}
