package org.belvotro.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

@Composable
internal fun FloatingMicrophoneContent(
    settings: AppSettings,
    microphoneDetailsDelegate: MutableState<Boolean>,
) {
    // Writes go through to the caller's state, so setting this true opens details that the caller
    // owns and renders.
    var microphoneDetails by microphoneDetailsDelegate
    // The switch shows the value last chosen; the preference itself is not observed.
    var shown by remember { mutableStateOf(settings.floatingMicrophoneEnabled) }
    // Always enabled, so this toggle is never locked, unlike the input AI cleanup toggle.
    SettingsToggle(
        appText(R.string.floating_microphone_show),
        appText(R.string.floating_microphone_help),
        shown,
        enabled = true,
        onChange = {
            settings.floatingMicrophoneEnabled = it
            shown = it
        },
    )
    AppRow(
        title = appText(R.string.floating_microphone_details),
        onClick = {
            microphoneDetails = true
        },
    )
}
