/*
 * Shows the writing-mode setting as a row and a bottom sheet, and builds the mode and operation
 * labels used elsewhere. WritingModeCard reads its values from AppSettings and writes the user's
 * choices straight back. A listener on the "settings" shared preferences bumps a counter, and that
 * counter makes the remembered values be read again, so the sheet only reflects a choice after
 * that change arrives. Tone style, strength and examples are offered only while tone mode is
 * current.
 */
package org.belvotro.app

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Any key other than "prompt" or "tone", unknown keys included, is named as cleanup.
 */
fun writingModeName(mode: String): String = appText(
    when (mode) {
        "prompt" -> R.string.writing_prompt
        "tone" -> R.string.writing_tone
        else -> R.string.writing_cleanup
    },
)

/**
 * Cleanup drops its own name. With a target language it shows only the translation label, and with
 * null it shows the edit-original label. Other modes show the mode name, followed by " · " and the
 * translation label when a target is given.
 */
fun writingOperationLabel(mode: String, targetLanguage: String?): String {
    val translation = targetLanguage?.let { appText(R.string.ui_translation_866f, languageName(it)) }
    return if (mode == "cleanup") {
        translation ?: appText(R.string.ui_edit_original_63c8)
    } else {
        "${writingModeName(mode)}${translation?.let { " · $it" }.orEmpty()}"
    }
}

@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class, androidx.compose.foundation.layout.ExperimentalLayoutApi::class)
@Composable
fun WritingModeCard(settings: AppSettings, enabled: Boolean) {
    val context = LocalContext.current
    // Bumped on every preference change so the remembered settings below are re-read.
    val refreshToken = remember { mutableIntStateOf(0) }
    // Keyed on settings, so a new settings object unregisters the old listener and registers a
    // fresh one. onDispose unregisters it so the counter is not bumped after the card leaves
    // composition.
    DisposableEffect(settings) {
        val preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
            refreshToken.intValue += 1
        }
        preferences.registerOnSharedPreferenceChangeListener(listener)
        onDispose { preferences.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    // Reading intValue here subscribes this composable to the counter. Each bump recomposes it and
    // invalidates the remember(token) blocks below.
    val token = refreshToken.intValue
    val writingAssistantEnabled = remember(token) { settings.inputAiCleanupEnabled }
    // With the assistant off, the card shows cleanup whatever writingMode holds.
    val currentMode = remember(token) {
        if (settings.inputAiCleanupEnabled) settings.writingMode else "cleanup"
    }
    // When false, the row, both choice lists, the chips and the examples field are all disabled.
    val selectable = enabled && writingAssistantEnabled
    // Saveable, so an open sheet stays open across configuration changes.
    var open by rememberSaveable { mutableStateOf(false) }
    AppRow(appText(R.string.design_writing_mode), writingModeName(currentMode), selectable) { open = true }

    if (open) {
        ModalBottomSheet(
            onDismissRequest = { open = false },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            containerColor = androidx.compose.ui.graphics.Color.White,
        ) {
            Column(
                modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(appText(R.string.design_writing_mode), fontSize = 24.sp, fontWeight = FontWeight.SemiBold)
                val options = listOf("cleanup", "prompt", "tone").map { mode ->
                    mode to writingModeName(mode)
                }
                // The selection is written to settings only. The highlighted option moves once the
                // preference listener bumps the counter and currentMode is recomputed.
                ChoiceList(options, currentMode, selectable) {
                    if (selectable) settings.writingMode = it
                }
                Text(
                    appText(
                        when (currentMode) {
                            "prompt" -> R.string.writing_prompt_hint
                            "tone" -> R.string.writing_tone_hint
                            else -> R.string.writing_cleanup_hint
                        },
                    ),
                    fontSize = 13.sp,
                    color = QuietColors.muted,
                )
                // Uses currentMode rather than settings.writingMode, so the tone section appears
                // together with the updated highlight.
                if (currentMode == "tone") {
                    Text(appText(R.string.writing_tone_style), style = MaterialTheme.typography.titleMedium)
                    ChoiceList(
                        choices = listOf(
                            "friendly" to appText(R.string.writing_friendly),
                            "polite" to appText(R.string.writing_polite),
                            "meme" to appText(R.string.writing_meme),
                        ),
                        selected = settings.toneStyle,
                        enabled = selectable,
                    ) { if (selectable) settings.toneStyle = it }
                    Text(appText(R.string.writing_strength))
                    FlowRow(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        ToneStrengthChips(settings, selectable)
                    }
                    OutlinedTextField(
                        value = settings.toneExamples,
                        onValueChange = { value ->
                            if (selectable) {
                                // At most five non-blank example lines of up to 120 characters each.
                                val lines = value.lines().filter { it.isNotBlank() }
                                // Each line is trimmed and measured in code points, so surrounding
                                // spaces are ignored and a character outside the BMP counts as
                                // one, not two. Blank lines count toward neither limit.
                                val validLineLength = lines.all { line ->
                                    line.trim().codePointCount(0, line.trim().length) <= 120
                                }
                                // A rejected edit is not stored, so the field keeps its previous
                                // text. For example, typing a sixth non-blank line, or a 121st
                                // code point on one line, has no effect.
                                if (lines.size <= 5 && validLineLength) {
                                    settings.toneExamples = value
                                }
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = selectable,
                        label = { Text(appText(R.string.writing_example_placeholder)) },
                        supportingText = { Text(appText(R.string.writing_example_limit)) },
                        minLines = 2,
                    )
                }
                Text(appText(R.string.writing_language_hint), style = MaterialTheme.typography.bodySmall)
                // Only closes the sheet, because every choice was already saved when it was made.
                Button(onClick = { open = false }, modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp)) {
                    Text(appText(R.string.shared_done))
                }
            }
        }
    }
}
