/*
 * Renders one stored recording as a card with a selection checkbox, its creation time, an
 * estimated duration and mode, a short text preview, an upload status line and a row of action
 * buttons. RecordingListItem wraps the callbacks and the shared sendIds and details states, and
 * supplies the click handlers and button labels. The controls flag gates the checkbox, play and
 * send, while details depends only on the library's busy flag.
 */
package org.belvotro.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.text.DateFormat
import java.util.Date

@Composable
@OptIn(ExperimentalLayoutApi::class)
internal fun RecordingItem(
    recording: StoredRecording,
    state: RecordingLibraryState,
    select: (String) -> Unit,
    controls: Boolean,
    play: (String) -> Unit,
    sendIds: MutableState<List<String>>,
    details: MutableState<String?>,
) {
    // Built again on every recomposition from the same inputs, so it holds no state of its own
    // between frames.
    val item = RecordingListItem(recording, state, select, play, sendIds, details)
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Checked state comes from membership in state.selected, so the box reflects selection
            // held outside this card.
            Checkbox(recording.id in state.selected, item.selectToggle(), enabled = controls)
            Column(Modifier.weight(1f)) {
                Text(
                    DateFormat.getDateTimeInstance(
                        DateFormat.SHORT,
                        DateFormat.SHORT
                    ).format(Date(recording.createdAt)),
                    fontWeight = FontWeight.Medium,
                )
                // optString yields an empty string for a missing key, so a recording without a
                // mode counts as standard.
                val realtime = recording.metadata.optString("mode") == "realtime"
                // Skip the 44-byte header; the byte rate depends on the recording mode.
                val seconds =
                    (recording.audioBytes - 44).coerceAtLeast(0L) / (if (realtime) 48_000.0 else 32_000.0)
                // toInt truncates, for example 95,044 bytes in standard mode gives 95,000 / 32,000
                // = 2.97, shown as 2 seconds; files under 44 bytes show 0.
                Text(
                    appText(
                        R.string.recordings_duration,
                        appText(if (realtime) R.string.recordings_realtime else R.string.recordings_standard),
                        seconds.toInt(),
                    ),
                    color = QuietColors.muted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // A result that is blank, even if it holds only whitespace, falls back to the transcript
        // and then to the placeholder.
        Text(
            recording.metadata.optString("result").ifBlank { recording.metadata.optString("transcript") }
                .ifBlank { appText(R.string.recordings_no_text) },
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        Text(
            appText(
                when {
                    // Pending is checked first, so a recording with a sentId that is still pending
                    // shows as pending.
                    recording.pendingUpload -> R.string.recordings_pending
                    recording.sentId != null -> R.string.recordings_sent
                    else -> R.string.recordings_unsent
                }
            ),
            color = QuietColors.muted,
            style = MaterialTheme.typography.bodySmall,
        )
        FlowRow(Modifier.fillMaxWidth()) {
            TextButton(
                item.playRecording(),
                enabled = controls,
                content = { item.PlayButtonLabel() }
            )
            // Send stays disabled once a sentId exists, whatever the pending flag.
            TextButton(
                item.sendRecording(),
                enabled = controls && recording.sentId == null,
                content = { item.SendButtonLabel() }
            )
            // Details ignores controls and turns off only while the library is busy.
            TextButton(
                item.showDetails(), enabled = !state.busy, content = { Text(appText(R.string.recordings_details)) })
        }
    }
}
