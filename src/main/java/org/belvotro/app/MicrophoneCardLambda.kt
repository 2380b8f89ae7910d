/*
 * Builds the microphone section of the settings screen from values the screen passes into the
 * class. Invoking the class wraps the card body in a titled section and places the gesture hint
 * below the card. The body reads the shared percent state for both the preview size and the slider
 * position, so the preview resizes while the slider is dragged. The stored setting,
 * settings.bubblePercent, is written only once the drag ends.
 */
package org.belvotro.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Slider
import androidx.compose.ui.Alignment
import kotlin.math.roundToInt
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Microphone section of the settings screen: the option card followed by the gesture hint.
internal class MicrophoneCardLambda(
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
        SettingsSection(appText(R.string.ui_microphone_button_4ed7)) {
            QuietCard {
                // The values pass through unchanged, so the card body reads the same percent state
                // object that the slider updates.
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

/**
 * The microphone card's body: a preview of the button at the chosen size with the copy and
 * translation marks it will show, and the size slider (20–200 %, written when the drag ends).
 */
@Composable
internal fun microphoneCardContent(
    copy: Boolean,
    enabled: Boolean,
    settings: AppSettings,
    translate: Boolean,
    writing: String,
    always: Boolean,
    percent: MutableFloatState,
) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(appText(R.string.ui_microphone_preview_66c3), color = QuietColors.muted, fontSize = 12.sp)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The preview starts at 24 dp at 100 % and scales linearly with percent, so 150 %
            // draws a 36 dp glyph. The 20–200 range gives glyphs from 4.8 to 48 dp.
            FlowGlyph(Modifier.size((24 * percent.floatValue / 100f).dp))
            if (translate) Text(languageName(writing), color = QuietColors.blue, fontSize = 12.sp)
            if (copy) Text(appText(R.string.editor_copy_badge), color = QuietColors.muted, fontSize = 12.sp)
        }
        // This hint appears only when always is set; it has no control of its own in this card.
        if (always) Text(appText(R.string.ui_always_show_microphone_24d9), color = QuietColors.muted, fontSize = 12.sp)
        // The label rounds the live value, so a state of 87.6 reads as 88%.
        Text(appText(R.string.ui_adjust_microphone_button_size_7757) + " · ${percent.floatValue.roundToInt()}%")
        // With steps = 17 there are 19 stops across 20..200, each 10 % apart. Both callbacks check
        // enabled, so a disabled card neither moves the state nor writes the setting, and the
        // stored value is rounded to a whole percent.
        Slider(
            value = percent.floatValue,
            onValueChange = { if (enabled) percent.floatValue = it },
            enabled = enabled,
            valueRange = 20f..200f,
            steps = 17,
            onValueChangeFinished = { if (enabled) settings.bubblePercent = percent.floatValue.roundToInt() },
        )
    }
}
