/*
 * Settings UI for the microphone sizes. A three-page guide dialog walks through recording, options
 * and size. A size screen holds sliders for the floating microphone and the keyboard microphone.
 * The size screen keeps local slider values seeded from AppSettings. It listens to the "settings"
 * shared preferences so those values reload after any stored change. Values are written back to
 * AppSettings only when a drag ends or reset is pressed.
 */
package org.belvotro.app

import android.content.Context
import android.content.SharedPreferences
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

@Composable
fun MicrophoneGuide(dismiss: () -> Unit) {
    // The step runs from 0 to 2 and indexes both lists below. rememberSaveable keeps the current
    // page across activity recreation.
    var step by rememberSaveable { mutableIntStateOf(0) }
    // The titles and bodies lists are parallel by index. The "n/3" title assumes both hold exactly
    // three entries.
    val titles = listOf(R.string.mic_guide_record, R.string.mic_guide_options, R.string.mic_guide_size)
    val bodies = listOf(R.string.mic_guide_record_help, R.string.mic_guide_options_help, R.string.mic_guide_size_help)
    AlertDialog(onDismissRequest = dismiss, modifier = Modifier.testTag("microphone_guide"), title = {
        Text("${step + 1}/3 · ${appText(titles[step])}")
    }, text = {
        Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(appText(bodies[step]))
            // Only the options page (step 1) adds the extra note about holding steady.
            if (step == 1) {
                Text(appText(R.string.mic_guide_stable_hold))
            }
        }
    }, confirmButton = {
        TextButton(onClick = { if (step == 2) dismiss() else step++ }, modifier = Modifier.testTag("microphone_guide_next")) {
            // On the last page the confirm button dismisses instead of advancing, so its label
            // changes to match.
            Text(appText(if (step == 2) R.string.writing_done else R.string.mic_guide_next))
        }
    }, dismissButton = {
        TextButton(onClick = dismiss, modifier = Modifier.testTag("microphone_guide_skip")) { Text(appText(R.string.skip)) }
    })
}

@Composable
fun MicrophoneSizeScreen(settings: AppSettings, canChange: Boolean, back: () -> Unit) {
    val context = LocalContext.current
    // Bumped on every stored settings change so the remembered values reload.
    var version by remember { mutableIntStateOf(0) }
    // The effect is keyed on settings, so passing a different settings object re-registers the
    // listener. onDispose removes it so it never outlives the screen.
    DisposableEffect(settings) {
        val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> version++ }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        onDispose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    // The slider values are seeded from settings and reseeded whenever version changes. An outside
    // write to the preferences therefore replaces an unsaved drag position.
    var value by remember(version) { mutableFloatStateOf(settings.bubblePercent.toFloat()) }
    var keyboardValue by remember(version) { mutableFloatStateOf(settings.keyboardMicrophonePercent.toFloat()) }
    BackHandler(onBack = back)
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        AppPageHeader(appText(R.string.mic_adjust_size), back)
        if (!canChange) {
            Text(
                appText(R.string.ui_settings_can_be_changed_when_the_current_task_finish_013b),
                color = QuietColors.muted,
            )
        }
        Text(appText(R.string.floating_microphone_title), fontWeight = FontWeight.SemiBold)
        VoicePreviewBarSample(value)
        Text("${value.roundToInt()}% · 20–200%")
        // The range 20–200 with 17 steps gives 19 stops, 10 apart: 20, 30, …, 200. Dragging
        // changes only the local value. The setting is written once, rounded, when the drag
        // finishes.
        Slider(
            value = value,
            onValueChange = { if (canChange) value = it },
            enabled = canChange,
            valueRange = 20f..200f,
            steps = 17,
            modifier = Modifier.testTag("floating_microphone_size_slider"),
            onValueChangeFinished = { if (canChange) settings.bubblePercent = value.roundToInt() },
        )
        // Reset writes both the setting and the local value. The preference write also fires the
        // listener, which bumps version and reseeds both sliders.
        TextButton(
            onClick = {
                if (canChange) {
                    settings.bubblePercent = 100
                    value = 100f
                }
            },
            enabled = canChange,
            modifier = Modifier.testTag("floating_microphone_size_reset"),
        ) { Text(appText(R.string.mic_reset_size)) }
        HorizontalDivider()
        // The keyboard value is held here rather than inside the control, so it reloads on version
        // together with the floating value. Changes come back through the lambda.
        KeyboardMicrophoneSizeControl(settings, canChange, keyboardValue) { keyboardValue = it }
    }
}

/**
 * The caller owns value and must apply change() for the slider to move. This control persists only
 * on drag end or reset.
 */
@Composable
fun KeyboardMicrophoneSizeControl(
    settings: AppSettings,
    canChange: Boolean,
    value: Float,
    change: (Float) -> Unit,
) {
    // The slider's last reported value: value is not yet recomposed when a tap or an
    // accessibility action ends the change.
    var reported by remember { mutableFloatStateOf(value) }
    Text(appText(R.string.mic_keyboard_size), fontWeight = FontWeight.SemiBold)
    VoicePreviewBarSample(value)
    Text("${value.roundToInt()}% · 100–200%", fontSize = 16.sp)
    // The range 100–200 with 3 steps gives five stops: 100, 125, 150, 175 and 200.
    Slider(
        value = value,
        onValueChange = { reported = it; if (canChange) change(it) },
        enabled = canChange,
        valueRange = 100f..200f,
        steps = 3,
        modifier = Modifier.testTag("keyboard_microphone_size_slider"),
        onValueChangeFinished = { if (canChange) settings.keyboardMicrophonePercent = reported.roundToInt() },
    )
    // The reset button is disabled while value is already exactly 100, and also when changes
    // aren't allowed.
    TextButton(
        onClick = {
            if (canChange) {
                settings.keyboardMicrophonePercent = 100
                change(100f)
            }
        },
        enabled = canChange && value != 100f,
        modifier = Modifier.testTag("keyboard_microphone_size_reset"),
    ) { Text(appText(R.string.mic_reset_size)) }
}

/**
 * This draws a dark bar with the mic icon at its end, scaled by level so the sliders show a live
 * preview.
 */
@Composable
private fun VoicePreviewBarSample(level: Float) {
    Row(
        Modifier
            .fillMaxWidth()
            .height(56.dp)
            .background(Color(0xFF192238), RoundedCornerShape(12.dp))
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.End,
    ) {
        Box(Modifier.size(48.dp), contentAlignment = Alignment.Center) {
            // Icon size is (level / 200 × 0.8 + 0.4) × 28 dp. For example, 100 gives 0.8 × 28 =
            // 22.4 dp, 200 gives 33.6 dp and 20 gives 13.44 dp, all within the 48 dp box.
            Icon(painterResource(R.drawable.ic_mic), null, Modifier.size(((level / 200f * 0.8f + 0.4f) * 28f).dp), tint = Color(0xFF709BF5))
        }
    }
}
