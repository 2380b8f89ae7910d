/*
 * Shows the device's stored recordings as a scrolling list, along with the dialogs used to send,
 * delete and inspect them. RecordingLibraryScreen owns the dialog state as saveable MutableState
 * objects and passes them to RecordingLibraryContent, RecordingItem and sendConfirmButton, so a
 * child that writes one of them opens or closes the matching dialog here. A dialog opens when its
 * state is set: a non-empty send list, the delete flag or a details id. Playback is stopped
 * whenever the screen stops, leaves composition or a recording starts. RecordingRetentionControl
 * asks for consent before retention is turned on, but turns it off at once.
 */
package org.belvotro.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

/**
 * Wraps one list entry in a full-width surface with rounded corners and a one-dp border in the
 * screen's line colour.
 */
@Composable
private fun RecordingCard(content: @Composable () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = QuietColors.background,
        border = BorderStroke(1.dp, QuietColors.line),
    ) { content() }
}

/**
 * The switch shows the caller's checked value rather than reading settings, so it only moves when
 * the caller passes a new value. Turning it on only opens a consent dialog, and
 * settings.saveTestRecordings becomes true only when Enable is pressed. Turning it off writes
 * false at once.
 */
@Composable
fun RecordingRetentionControl(
    settings: AppSettings,
    checked: Boolean,
    enabled: Boolean = true,
) {
    // Saveable, so an open consent dialog stays open after a configuration change.
    var confirm by rememberSaveable { mutableStateOf(false) }
    Row(
        Modifier
            .fillMaxWidth()
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(appText(R.string.recordings_retention), fontWeight = FontWeight.Medium)
            Text(
                appText(R.string.recordings_retention_help),
                color = QuietColors.muted,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Switch(
            checked = checked,
            onCheckedChange = { on ->
                if (on) confirm = true else settings.saveTestRecordings = false
            },
            modifier = Modifier.semantics {
                contentDescription = appText(R.string.recordings_retention)
            },
            enabled = enabled,
        )
    }
    if (confirm) {
        AlertDialog(
            onDismissRequest = { confirm = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        settings.saveTestRecordings = true
                        confirm = false
                    },
                ) { Text(appText(R.string.recordings_enable)) }
            },
            dismissButton = {
                TextButton(onClick = { confirm = false }) { Text(appText(R.string.common_cancel)) }
            },
            title = { Text(appText(R.string.recordings_retention_question)) },
            text = {
                Text(appText(R.string.recordings_retention_consent))
            },
        )
    }
}

/**
 * Playback, sending and deletion go through the callbacks, and the list comes from state. Every
 * action is disabled while state.busy is set or a recording is active.
 */
@Composable
fun RecordingLibraryScreen(
    settings: AppSettings,
    state: RecordingLibraryState,
    select: (String) -> Unit,
    selectAll: () -> Unit,
    play: (String) -> Unit,
    stopPlayback: () -> Unit,
    send: (Set<String>, String) -> Unit,
    delete: (Boolean) -> Unit,
    refresh: () -> Unit,
    cancel: () -> Unit,
    back: () -> Unit,
    recordingActive: Boolean = false,
) {
    // These are kept as MutableState objects as well as delegated vars so they can be handed to
    // helpers. A helper that puts ids into this list opens the send dialog.
    val sendIdsState = rememberSaveable { mutableStateOf<List<String>>(emptyList()) }
    var sendIds by sendIdsState
    // Feedback starts over whenever a different set of recordings is chosen for sending.
    var feedback by rememberSaveable(sendIds) { mutableStateOf("") }
    val confirmDeleteState = rememberSaveable { mutableStateOf(false) }
    var confirmDelete by confirmDeleteState
    // Defaults to true and keeps its last value even when the checkbox is hidden. That value is
    // what delete() receives.
    val deleteSentState = rememberSaveable { mutableStateOf(true) }
    var deleteSent by deleteSentState
    val detailsIdState = rememberSaveable { mutableStateOf<String?>(null) }
    var detailsId by detailsIdState
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // The observer is tied to this lifecycle. If the lifecycle owner changes, the old observer is
    // removed and playback is stopped before a new one is added.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) stopPlayback()
        }
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
            stopPlayback()
        }
    }
    // Runs again on each change of recordingActive, so playback stops as soon as a recording
    // begins.
    LaunchedEffect(recordingActive) {
        if (recordingActive) stopPlayback()
    }
    val enabled = !state.busy && !recordingActive
    // Both lists are rebuilt from the current recordings. An id that is no longer listed drops
    // out, and a dialog whose list ends up empty is not shown.
    val selected = state.recordings.filter { it.id in state.selected }
    val sending = state.recordings.filter { it.id in sendIds }
    val content = RecordingLibraryContent(
        settings, state, enabled, selectAll, cancel, refresh, recordingActive,
        sendIdsState, deleteSentState, confirmDeleteState,
    )
    // The content padding is 24dp horizontally and 16dp vertically.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(24.dp, 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            recordingIntro(
                back = back,
                recordingActive = recordingActive,
            )
        }
        item {
            content.ControlsItem()
        }
        // The progress bar appears only while busy. In that state every control in the list is
        // also disabled.
        if (state.busy) {
            item {
                LinearProgressIndicator(Modifier.fillMaxWidth())
            }
        }
        if (state.notice != null) {
            item { content.NoticeItem() }
        }
        item { content.RetentionItem() }
        if (state.recordings.isEmpty()) {
            item { emptyRecordingsLabel() }
        }
        // Items are keyed by recording id, so each id must occur once in the list. Per-item state
        // then follows its recording when the list changes.
        items(state.recordings, key = { it.id }) { recording ->
            RecordingCard {
                RecordingItem(recording, state, select, enabled, play, sendIdsState, detailsIdState)
            }
        }
    }
    // The dialog stays open while at least one chosen recording is still listed. Either button or
    // a dismissal clears sendIds, which closes it.
    if (sending.isNotEmpty()) {
        AlertDialog(
            onDismissRequest = { sendIds = emptyList() },
            confirmButton = {
                sendConfirmButton(sending, feedback, sendIdsState, send, enabled)
            },
            dismissButton = {
                TextButton(onClick = { sendIds = emptyList() }) { Text(appText(R.string.common_cancel)) }
            },
            title = { Text(appText(R.string.recordings_send_question, sending.size)) },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(appText(R.string.recordings_send_consent))
                    // The feedback field appears only when some chosen recording has never been
                    // sent and is not waiting to upload.
                    if (sending.any { !it.pendingUpload && it.sentId == null }) {
                        // An edit that would exceed 2000 characters is ignored outright, not cut
                        // short. A paste that takes the text from 1990 to 2010 characters leaves
                        // it at 1990.
                        OutlinedTextField(feedback, { if (it.length <=2000) feedback = it }, Modifier.fillMaxWidth(), label={ Text(appText(R.string.recordings_feedback)) }, placeholder={ Text(appText(R.string.recordings_feedback_placeholder)) }, supportingText={ Text("${feedback.length}/2000") }, maxLines=4, minLines=2)
                        Text(appText(R.string.recordings_feedback_help),
                            color = QuietColors.muted,
                            style = MaterialTheme.typography.bodySmall)
                    }
                    // For recordings that were already sent or are pending, the feedback stored
                    // earlier is listed. Empty and repeated texts are shown once at most.
                    if (sending.any { it.pendingUpload || it.sentId != null }) {
                        Text(appText(R.string.recordings_retry_help),
                            color = QuietColors.muted,
                            style = MaterialTheme.typography.bodySmall)
                        sending.map { it.feedback }.filter { it.isNotEmpty() }.distinct()
                            .forEach { Text(it) }
                    }
                }
            },
        )
    }
    // The dialog needs both the flag and at least one selected recording still in the list.
    if (confirmDelete && selected.isNotEmpty()) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmDelete = false
                        delete(deleteSent)
                    },
                    enabled = enabled,
                ) { Text(appText(R.string.recordings_delete_selected)) }
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete = false }) { Text(appText(R.string.common_cancel)) }
            },
            title = { Text(appText(R.string.recordings_delete_question, selected.size)) },
            text = {
                Column(
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Text(appText(R.string.recordings_delete_consent))
                    // The checkbox is offered only if some selected recording was sent or is
                    // pending upload.
                    selected.firstOrNull { it.sentId != null || it.pendingUpload }?.let {
                        Row(verticalAlignment = Alignment.CenterVertically) { Checkbox(deleteSent, { deleteSent = it }); Text(appText(R.string.recordings_delete_sent_too)) }
                    }
                }
            },
        )
    }
    // The dialog closes by itself once the recording with detailsId leaves the list, because no
    // match then yields null.
    val detailsRecording = state.recordings.firstOrNull { it.id == detailsId }
    if (detailsRecording != null) {
        AlertDialog(
            onDismissRequest = { detailsId = null },
            confirmButton = {
                TextButton(onClick = { detailsId = null }) { Text(appText(R.string.common_close_8bc4)) }
            },
            title = { Text(appText(R.string.recordings_details)) },
            text = {
                LazyColumn(
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    item { recordingDetailsSummary(detailsRecording) }
                    item { recordingDetailsMeta(detailsRecording) }
                    // The edit target row appears only when metadata has that key.
                    if (detailsRecording.metadata.has("edit_target")) {
                        item { recordingEditTarget(detailsRecording) }
                    }
                    item { recordingDetailsExtra(detailsRecording) }
                    if (detailsRecording.feedback.isNotEmpty()) {
                        item { recordingDetailsFeedback(detailsRecording) }
                    }
                    // The failure line is shown unless metadata reports error_code as null.
                    if (!detailsRecording.metadata.isNull("error_code")) {
                        item { Text(appText(R.string.recordings_processing_failed), color = MaterialTheme.colorScheme.error) }
                    }
                }
            },
        )
    }
}

/**
 * The page header calls back when the user navigates back. Below it is a help line, and the
 * active-recording note appears only while recordingActive is true.
 */
@Composable
private fun recordingIntro(back: () -> Unit, recordingActive: Boolean) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        AppPageHeader(appText(R.string.recordings_title), back)
        Text(
            appText(R.string.recordings_device_help),
            color = QuietColors.muted,
            style = MaterialTheme.typography.bodySmall,
        )
        // Says why every action is off while a recording runs.
        if (recordingActive) {
            Text(
                appText(R.string.recordings_recording_active),
                color = QuietColors.blue,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Shown by the screen only when the list is empty, in place of any cards.
 */
@Composable
private fun emptyRecordingsLabel() {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(appText(R.string.recordings_empty), fontWeight = FontWeight.Medium)
        Text(
            appText(R.string.recordings_empty_help),
            color = QuietColors.muted,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * Sends the ids of the chosen recordings that are still listed, together with the current feedback
 * text. It is disabled under the same busy and recording conditions as the rest of the screen.
 */
@Composable
private fun sendConfirmButton(
    sending: List<StoredRecording>,
    feedback: String,
    sendIds: MutableState<List<String>>,
    send: (Set<String>, String) -> Unit,
    enabled: Boolean,
) {
    TextButton(
        onClick = {
            // Only the chosen recordings still listed are sent; clearing sendIds closes the dialog.
            send(sending.mapTo(mutableSetOf()) { it.id }, feedback)
            sendIds.value = emptyList()
        },
        enabled = enabled,
    ) { Text(appText(R.string.recordings_send)) }
}

/**
 * Shows a medium-weight title above its plain value, for use in the details dialog.
 */
@Composable
private fun RecordingDetailsField(title: String, value: String) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(title, fontWeight = FontWeight.Medium)
        Text(value)
    }
}

@Composable
private fun recordingDetailsSummary(recording: StoredRecording) {
    // The result is shown whole here; the transcript follows only when it says something else.
    val result = recording.metadata.optString("result").takeUnless { it == "null" }.orEmpty()
    val transcript = recording.metadata.optString("transcript").takeUnless { it == "null" }.orEmpty()
    // Example: with result empty and transcript "hi", the field shows "hi" and there is no second
    // line. With result "Hi." and transcript "hi", both lines are shown. With both blank, the
    // no-text label is shown.
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        RecordingDetailsField(
            appText(R.string.recordings_result),
            result.ifBlank { transcript }.ifBlank { appText(R.string.recordings_no_text) },
        )
        if (result.isNotBlank() && transcript.isNotBlank() && transcript != result) {
            Text(transcript, color = QuietColors.muted, style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
private fun recordingDetailsMeta(recording: StoredRecording) {
    // Any mode other than "realtime", including a missing one, is labelled standard.
    val realtime = recording.metadata.optString("mode") == "realtime"
    // Joins the creation time, the mode label, the model and the locale with " · ". The time is
    // formatted from createdAt as epoch milliseconds, with a medium date and a short time in the
    // default locale. Blank parts and the text "null" are dropped. A recording without a model
    // gives three parts instead of four.
    Text(
        listOf(
            java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.MEDIUM, java.text.DateFormat.SHORT)
                .format(java.util.Date(recording.createdAt)),
            appText(if (realtime) R.string.recordings_realtime else R.string.recordings_standard),
            recording.metadata.optString("model"),
            recording.metadata.optString("locale"),
        ).filter { it.isNotBlank() && it != "null" }.joinToString(" · "),
        color = QuietColors.muted,
        style = MaterialTheme.typography.bodySmall,
    )
}

@Composable
private fun recordingEditTarget(recording: StoredRecording) {
    // Shows the raw edit_target value from metadata. It is called only when that key exists.
    RecordingDetailsField(appText(R.string.recordings_edit_target), recording.metadata.optString("edit_target"))
}

@Composable
private fun recordingDetailsExtra(recording: StoredRecording) {
    // The delivery state, with the server's id once the recording was sent.
    Text(
        appText(
            when {
                // Pending is checked first, so a pending recording that also has a sentId is
                // labelled pending. The id is still appended, for example "Pending · abc".
                recording.pendingUpload -> R.string.recordings_pending
                recording.sentId != null -> R.string.recordings_sent
                else -> R.string.recordings_unsent
            },
        ) + (recording.sentId?.let { " · $it" } ?: ""),
        color = QuietColors.muted,
        style = MaterialTheme.typography.bodySmall,
    )
}

/**
 * Shows the feedback saved with the recording. The dialog calls this only when that text is
 * non-empty.
 */
@Composable
private fun recordingDetailsFeedback(recording: StoredRecording) {
    RecordingDetailsField(appText(R.string.recordings_feedback), recording.feedback)
}
