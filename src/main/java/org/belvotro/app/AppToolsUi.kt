/*
 * Renders the app's writing screen and voice test screen in Jetpack Compose, plus a saver that
 * lets a nullable VoiceResult survive state restoration. WritingScreen switches between an input
 * form and a result view. Which view shows depends on whether a result exists and on a locally
 * saved editing flag. The writing language is read from AppSettings, and a listener on the
 * "settings" shared preferences forces that value to be read again. VoiceTestScreen is driven
 * entirely by a VoiceState snapshot. It derives its status message, draft, partial text, final
 * result, and the colour and label of its main button from the stage and flags in that state.
 */
package org.belvotro.app

import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Flattens a VoiceResult into a fixed-order list of ten values so rememberSaveable can store it,
 * and rebuilds it by the same indices, so save and restore must change together. A null result is
 * saved as an empty list, and an empty list restores as null. The nullable runId, sourceText and
 * targetLanguage are saved through orEmpty and restored through takeIf, so an empty string in any
 * of them comes back as null.
 */
val WritingResultSaver = listSaver<VoiceResult?, Any>(
    save = {
        if (it == null) emptyList() else listOf(
            it.requestId,
            it.transcript,
            it.text,
            it.review,
            it.runId.orEmpty(),
            it.modelId,
            it.language,
            it.sourceText.orEmpty(),
            it.targetLanguage.orEmpty(),
            it.writingMode,
        )
    },
    restore = { values ->
        if (values.isEmpty()) null else VoiceResult(
            requestId = values[0] as String,
            transcript = values[1] as String,
            text = values[2] as String,
            review = values[3] as Boolean,
            runId = (values[4] as String).takeIf { it.isNotEmpty() },
            modelId = values[5] as String,
            language = values[6] as String,
            sourceText = (values[7] as String).takeIf { it.isNotEmpty() },
            targetLanguage = (values[8] as String).takeIf { it.isNotEmpty() },
            writingMode = values[9] as String,
        )
    },
)

/**
 * Shows the input form while result is null or editingResult is true, and otherwise shows the
 * result view. In the input form the bottom button is Apply, or Cancel while busy; in the result
 * view it is Copy. The sample text is owned by the caller and changed through edit. The result
 * text is edited only in local state.
 */
@Composable
fun WritingScreen(
    settings: AppSettings,
    sample: String,
    edit: (String) -> Unit,
    result: VoiceResult?,
    error: String?,
    busy: Boolean,
    enabled: Boolean,
    back: () -> Unit,
    retry: () -> Unit,
    connected: Boolean,
    checkingConnection: Boolean,
    cancel: () -> Unit,
    apply: () -> Unit,
    policy: ModelAccessPolicy? = null,
) {
    // This is the Context, despite its name: it opens shared preferences, gets the clipboard
    // service and shows the toast.
    val clipboard = androidx.compose.ui.platform.LocalContext.current
    // Bumped on every preference change so the selected language is read again.
    var settingsVersion by remember { mutableIntStateOf(0) }
    // Keyed on settings, so a new settings object unregisters the old listener and registers a
    // fresh one. Any change to any key in the "settings" preferences increments settingsVersion.
    DisposableEffect(settings) {
        val preferences = clipboard.getSharedPreferences("settings", android.content.Context.MODE_PRIVATE)
        val listener = android.content.SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> settingsVersion++ }
        preferences.registerOnSharedPreferenceChangeListener(listener)
        onDispose { preferences.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    // Recomputed only when settingsVersion changes, not on every recomposition. When translate is
    // off, the screen uses the literal "original", which both the row label and the sheet's
    // selection test check for.
    val selectedWritingLanguage = remember(settingsVersion) {
        if (settings.translate) settings.writingLanguage else "original"
    }
    var languageOpen by rememberSaveable { mutableStateOf(false) }
    // Keyed on the result's requestId and text, so a new or changed result replaces any local
    // edits. Edits to the same result survive recreation.
    var resultText by rememberSaveable(result?.requestId, result?.text) { mutableStateOf(result?.text ?: "") }
    // Starts true when there is no result, so the form shows first. When a result arrives, the new
    // keys reset it to false and the result view takes over.
    var editingResult by rememberSaveable(result?.requestId, result?.text) { mutableStateOf(result == null) }
    Column(
        Modifier
            .fillMaxSize()
            .imePadding()
            .padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        Column(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(vertical = 24.dp),
            verticalArrangement = Arrangement.spacedBy(24.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            AppPageHeader(appText(if (result == null || editingResult) R.string.design_writing else R.string.design_result), back)
            if (result != null && !editingResult) {
                Surface(color = QuietColors.soft, shape = RoundedCornerShape(16.dp)) {
                    Column(
                        Modifier.fillMaxWidth().padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        Box(
                            Modifier
                                .width(24.dp)
                                .height(3.dp)
                                .background(QuietColors.yellow, RoundedCornerShape(2.dp)),
                        )
                        // Edits here change only resultText, never the result passed in. The Copy
                        // button below copies this edited text.
                        OutlinedTextField(
                            resultText,
                            { resultText = it },
                            Modifier.fillMaxWidth(),
                            enabled = enabled && !busy,
                            label = { Text(appText(R.string.design_result)) },
                            minLines = 3,
                            shape = RoundedCornerShape(12.dp),
                        )
                    }
                }
                if (result.review) {
                    Text(
                        appText(R.string.ui_please_check_the_meaning_and_numbers_e11e),
                        color = QuietColors.muted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Shown only when the result carries a sourceText.
                result.sourceText?.let {
                    Text(
                        appText(R.string.ui_edited_original_cc8d, it),
                        color = QuietColors.muted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                AppSectionTitle(appText(R.string.design_original))
                Text(sample, color = QuietColors.muted)
                // Returns to the input form without clearing the result. The bottom button then
                // switches back to Apply or Cancel.
                AppRow(appText(R.string.design_again), onClick = { editingResult = true })
            } else {
                Column {
                    // Disabled while busy or when the screen is not enabled, matching the language
                    // row below.
                    WritingModeCard(settings, enabled && !busy)
                    AppRow(
                        appText(R.string.ui_writing_language_ee0b),
                        if (selectedWritingLanguage == "original") {
                            appText(R.string.ui_keep_original_language_f429)
                        } else {
                            languageName(selectedWritingLanguage)
                        },
                        enabled = enabled && !busy,
                        onClick = { languageOpen = true },
                    )
                }
                // Unlike the controls above, this field checks only busy, so it stays editable
                // when enabled is false.
                OutlinedTextField(sample, edit, Modifier.fillMaxWidth(), enabled = !busy, label = { Text(appText(R.string.design_writing)) }, minLines = 5, shape = RoundedCornerShape(12.dp))
                // Shown only when a policy is supplied and its estimate for the "rewrite" action
                // with the edit model is non-null. The estimate uses the current sample, so it
                // updates as the user types.
                policy?.estimateCredits("rewrite", settings.editModelId, sample)?.let { estimate ->
                    Text(
                        appText(
                            R.string.credits_estimate,
                            creditAmount(estimate),
                        ),
                        color = QuietColors.muted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                if (busy) {
                    LinearProgressIndicator(Modifier.fillMaxWidth())
                    Text(appText(R.string.design_polishing), color = QuietColors.muted, style = MaterialTheme.typography.bodySmall)
                }
                error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
                // The row is disabled while a check is running, so retry cannot be triggered twice
                // from here.
                if (!connected) {
                    AppRow(
                        appText(if (checkingConnection) R.string.ui_checking_connection_fd09 else R.string.ui_check_connection_89c3),
                        appText(R.string.design_retry),
                        enabled = !checkingConnection,
                        onClick = retry,
                    )
                }
            }
        }

        // The branches are checked in this order: a visible result shows Copy, otherwise busy
        // shows Cancel, otherwise Apply. So Cancel appears only in the input form.
        if (result != null && !editingResult) {
            // Copy is disabled when the edited text is empty or whitespace only.
            val blank = resultText.isBlank()
            Button(
                onClick = {
                    val manager = clipboard.getSystemService(ClipboardManager::class.java)
                    manager.setPrimaryClip(ClipData.newPlainText(appText(R.string.design_result), resultText))
                    android.widget.Toast.makeText(
                        clipboard,
                        appText(R.string.design_copied),
                        android.widget.Toast.LENGTH_SHORT,
                    ).show()
                },
                modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp).heightIn(min = 56.dp),
                enabled = !blank,
                shape = RoundedCornerShape(12.dp),
            ) {
                Text(appText(R.string.design_copy))
            }
        } else if (busy) {
            OutlinedButton(cancel, Modifier.fillMaxWidth().padding(bottom = 12.dp).heightIn(min = 56.dp), shape = RoundedCornerShape(12.dp)) {
                Text(appText(R.string.design_cancel))
            }
        } else {
            // Apply needs both enabled and a non-blank sample. For example, a sample of "  "
            // leaves it disabled.
            Button(apply, Modifier.fillMaxWidth().padding(bottom = 12.dp).heightIn(min = 56.dp), enabled = enabled && sample.isNotBlank(), shape = RoundedCornerShape(12.dp)) {
                Text(appText(R.string.design_apply))
            }
        }
    }
    if (languageOpen) {
        ModalBottomSheet(onDismissRequest = { languageOpen = false }, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true), containerColor = Color.White) {
            Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                AppPageHeader(appText(R.string.ui_writing_language_ee0b))
                // "original" is a marker choice rather than a language code. The other keys are
                // stored as writingLanguage.
                ChoiceList(
                    choices = listOf(
                        "original" to appText(R.string.ui_keep_original_language_f429),
                        "ko" to "한국어",
                        "en" to "English",
                        "ja" to "日本語",
                    ),
                    selected = selectedWritingLanguage,
                    enabled = enabled && !busy,
                ) {
                    // The click is checked again even though the list receives the same enabled
                    // flag, so a click while busy changes nothing and leaves the sheet open.
                    if (enabled && !busy) {
                        // Choosing "original" only turns translate off and leaves writingLanguage
                        // as it was, so choosing a language again restores translation. The shown
                        // selection follows only when settingsVersion changes, which happens
                        // through the preference listener.
                        if (it == "original") {
                            settings.translate = false
                        } else {
                            settings.writingLanguage = it
                            settings.translate = true
                        }
                        languageOpen = false
                    }
                }
                TextButton(onClick = { languageOpen = false }, modifier = Modifier.heightIn(min = 48.dp)) { Text(appText(R.string.design_done)) }
            }
        }
    }
}

/**
 * Shows one recording session described by state, with the main button and the cancel button
 * calling back into the caller. Realtime controls and the extra Cancel button appear only when
 * realtimeAllowed is true. The result field can be edited only when continuous is true.
 */
@Composable
fun VoiceTestScreen(
    state: VoiceState,
    settings: AppSettings,
    continuous: Boolean,
    enabled: Boolean,
    back: () -> Unit,
    action: () -> Unit,
    cancel: () -> Unit,
    realtimeAllowed: Boolean = false,
    canFinalize: () -> Boolean = { false },
) {
    val clipboard = androidx.compose.ui.platform.LocalContext.current
    Column(Modifier.fillMaxSize().imePadding().padding(horizontal = 24.dp), verticalArrangement = Arrangement.Top) {
        Column(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(vertical = 24.dp),
            verticalArrangement = Arrangement.spacedBy(24.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            AppPageHeader(appText(R.string.design_voice_test), back)
            DictationModeCard(settings, continuous, enabled)
            // While recording in continuous mode, the message comes from draftStatus, using the
            // two preview codes or a listening text. In every other case it is the state's own
            // message.
            val message = if (state.continuous && state.stage == Stage.RECORDING) {
                when (state.draftStatus) {
                    "preview_limit" -> appText(R.string.dictation_preview_limit)
                    "preview_unavailable" -> appText(R.string.dictation_preview_unavailable)
                    else -> appText(R.string.dictation_continuous_listening)
                }
            } else {
                state.message
            }
            Text(message, color = QuietColors.muted, style = MaterialTheme.typography.bodySmall)
            // Finalization controls appear only for a realtime session in the starting, recording
            // or processing stage, and only when the caller allows realtime.
            if (realtimeAllowed && state.realtime &&
                state.stage in listOf(Stage.STARTING, Stage.RECORDING, Stage.PROCESSING)
            ) {
                RealtimeFinalizationControls(state, settings, canFinalize)
            }
            // Once the final result is in, it is shown below as the recognized text, not as partial.
            if (state.partial.isNotBlank() && state.result == null) {
                AppSectionTitle(appText(R.string.dictation_partial))
                Text(state.partial)
            }
            // A draft is shown only while no final result exists and finalization is not "raw".
            val draft = state.draft?.takeIf { state.finalization != "raw" && state.result == null }
            if (draft != null) {
                Text(appText(R.string.dictation_draft, draft.text))
                if (draft.review) {
                    Text(
                        appText(R.string.ui_please_check_the_meaning_and_numbers_e11e),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            state.result?.let { result ->
                var editedResult by rememberSaveable(result.requestId, result.text) { mutableStateOf(result.text) }
                OutlinedTextField(
                    value = editedResult,
                    onValueChange = { editedResult = it },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = continuous,
                    label = { Text(appText(R.string.ui_edited_text_8ae0)) },
                    minLines = 3,
                    shape = RoundedCornerShape(12.dp),
                )
                if (result.review) {
                    Text(
                        appText(R.string.ui_please_check_the_meaning_and_numbers_e11e),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                result.sourceText?.let {
                    Text(
                        appText(R.string.ui_edited_original_cc8d, it),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Text(
                    appText(R.string.ui_recognized_text_6bc2, result.transcript),
                    color = QuietColors.muted,
                    style = MaterialTheme.typography.bodySmall,
                )
                // Copies the edited text rather than the original result text. Unlike the writing
                // screen, it shows no toast.
                OutlinedButton(
                    onClick = {
                        val manager = clipboard.getSystemService(ClipboardManager::class.java)
                        manager.setPrimaryClip(ClipData.newPlainText(appText(R.string.ui_edited_text_8ae0), editedResult))
                    },
                    modifier = Modifier.heightIn(min = 48.dp),
                    enabled = editedResult.isNotBlank(),
                    shape = RoundedCornerShape(12.dp),
                ) {
                    Text(appText(R.string.ui_copy_text_b1d0))
                }
            }
            // Offered only in the recording and processing stages, and only when realtime is
            // allowed.
            if (realtimeAllowed && state.stage in listOf(Stage.RECORDING, Stage.PROCESSING)) {
                TextButton(onClick = cancel, modifier = Modifier.heightIn(min = 48.dp)) { Text(appText(R.string.design_cancel)) }
            }
        }

        // The main action works only while enabled and is blocked in the starting and inserting
        // stages, where stopping or cancelling isn't offered.
        val actionEnabled = enabled && state.stage !in listOf(Stage.STARTING, Stage.INSERTING)
        // In the recording stage the main button stops recording and uses the error colour. In the
        // processing stage it cancels editing, shown in yellow with navy text. In every other
        // stage it starts speaking, shown in blue with white text.
        Button(
            onClick = action,
            modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp).heightIn(min = 56.dp),
            enabled = actionEnabled,
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = when (state.stage) {
                    Stage.RECORDING -> MaterialTheme.colorScheme.error
                    Stage.PROCESSING -> QuietColors.yellow
                    else -> QuietColors.blue
                },
                contentColor = if (state.stage == Stage.PROCESSING) QuietColors.navy else Color.White,
            ),
        ) {
            Text(
                appText(
                    when (state.stage) {
                        Stage.RECORDING -> R.string.ui_stop_recording_39d7
                        Stage.PROCESSING -> R.string.ui_cancel_editing_c11a
                        else -> R.string.ui_speak_21e6
                    },
                ),
            )
        }
    }
}
