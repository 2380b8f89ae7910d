/*
 * Shows two update dialogs: one offers a newly found release, the other reports download progress
 * from an UpdateState. The download dialog reads the stage on every recomposition, so its one
 * button and its outside-tap action switch from cancelling to closing once the stage leaves
 * DOWNLOADING.
 */
package org.belvotro.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun AppUpdateNotice(release: AppRelease, update: () -> Unit, later: () -> Unit) {
    // Tapping outside or pressing back counts as choosing later.
    AlertDialog(
        onDismissRequest = later,
        confirmButton = { TextButton(onClick = update) { Text(appText(R.string.ui_update_now_c554)) } },
        dismissButton = { TextButton(onClick = later) { Text(appText(R.string.ui_later_5c18)) } },
        title = { Text(appText(R.string.app_update_title)) },
        text = { Text(appText(R.string.app_update_prompt, release.name)) },
    )
}

@Composable
internal fun AppUpdateDownloadDialog(
    state: UpdateState,
    cancel: () -> Unit,
    close: () -> Unit,
) {
    // Any stage other than DOWNLOADING shows only the message and a Close button.
    val downloading = state.stage == UpdateStage.DOWNLOADING
    AlertDialog(
        onDismissRequest = if (downloading) cancel else close,
        confirmButton = { TextButton(onClick = if (downloading) cancel else close) { Text(appText(if (downloading) R.string.ui_cancel_download_784c else R.string.ui_close_a159)) } },
        title = { Text(appText(R.string.app_update_download_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(state.message)
                if (downloading) {
                    // Progress is treated as a whole percent, so 45 becomes 0.45 of the bar's
                    // width.
                    LinearProgressIndicator(progress = { state.progress / 100f }, modifier = Modifier.fillMaxWidth())
                    Text("${state.progress}%")
                }
            }
        },
    )
}
