package org.belvotro.app

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Microphone section of the settings screen: the option card followed by the gesture hint.
private class MicrophoneCardLambda(
    private val copy: Boolean,
    private val enabled: Boolean,
    private val settings: AppSettings,
    private val translate: Boolean,
    private val writing: String,
    private val always: Boolean,
    private val percent: MutableFloatState
) {
    @Composable
    operator fun invoke() {
        // The section title and the gesture hint share one SettingsSection, so the hint always
        // renders directly under the card, outside its frame.
        SettingsSection(appText(R.string.ui_microphone_button_4ed7)) {
            QuietCard {
                // All seven captured values pass through unchanged; the percent state is shared,
                // so writes inside the card reach the caller's holder.
                microphoneCardContent(copy, enabled, settings, translate, writing, always, percent)
            }
            Text(
                appText(R.string.toolbar_gesture_help),
                color = QuietColors.muted,
                fontSize = 11.sp,
                modifier = Modifier.padding(start = 4.dp)
            )
        }
    }
}
