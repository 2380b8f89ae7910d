/*
 * Helpers for a model-comparison screen that keep the chosen model ids in Compose state and send
 * feedback notes for a comparison run. Each feedback call passes the current note text. The
 * candidate's text is copied only when the callback runs the completion lambda it receives.
 */
package org.belvotro.app

import android.content.ClipData
import androidx.compose.foundation.clickable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import java.util.Locale
import android.content.ClipboardManager
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

private fun selectedModelIds(
    selected: MutableState<Set<String>>,
): Set<String> = selected.value

private fun stateText(state: MutableState<String>): String = state.value

private fun MutableState<Set<String>>.toggle(model: ModelChoice) {
    // Flips membership, so toggling twice restores the original set.
    value = if (value.contains(model.id)) value - model.id else value + model.id
}

private fun MutableState<Set<String>>.setChecked(model: ModelChoice, checked: Boolean) {
    // Checking an id that is already present, or unchecking one that is absent, leaves the set
    // unchanged.
    value = if (checked) value + model.id else value - model.id
}

private fun MutableState<Set<String>>.notifySelected(
    onLabSelectionChanged: (List<String>) -> Unit,
    lab: ModelLabState,
) {
    // Output follows the order of lab.models, not the set, and drops selected ids that no listed
    // model has.
    onLabSelectionChanged(lab.models.filter { value.contains(it.id) }.map { it.id })
}

// Reports feedback for one candidate; once handled, optionally copies its text.
private fun reportCandidate(
    onLabCandidateFeedbackChanged: (String?, String?, String, () -> Unit) -> Unit,
    run: ComparisonResult,
    candidate: ModelCandidate,
    note: MutableState<String>,
    clipboard: ClipboardManager,
    copyToClipboard: Boolean,
) {
    onLabCandidateFeedbackChanged(run.runId, candidate.modelId, stateText(note)) {
        copyCandidateText(copyToClipboard, clipboard, candidate)
    }
}

private fun copyCandidateText(
    copyToClipboard: Boolean,
    clipboard: ClipboardManager,
    candidate: ModelCandidate,
) {
    if (copyToClipboard) {
        clipboard.setPrimaryClip(ClipData.newPlainText(appText(R.string.ui_edited_text_8ae0), candidate.text))
    }
}

private fun reportWithoutCandidate(
    onLabCandidateFeedbackChanged: (String?, String?, String, () -> Unit) -> Unit,
    run: ComparisonResult,
    note: MutableState<String>,
) {
    // A null model id and an empty completion mean nothing is ever copied for this report.
    onLabCandidateFeedbackChanged(run.runId, null, stateText(note), {})
}

/*
 * Renders one model candidate as a rounded card whose content depends on its status string and on
 * the LocalModelInformationVisible setting. That setting picks between the model name and a plain
 * label for the title, and gates a collapsible details section. Status decides the body text and
 * whether save actions appear. A chosen action reports back through choose, with true for saving
 * and inserting and false for saving a copy only.
 */
// Shows one candidate result card: its title, status, text and the actions
// to choose it or to show model details.
@Composable
private fun CandidateCard(
    candidate: ModelCandidate,
    selected: Boolean,
    enabled: Boolean,
    label: String = appText(R.string.model_result_number, 1),
    choose: (insert: Boolean) -> Unit,
) {
    val showModels = LocalModelInformationVisible.current
    // Keying rememberSaveable on candidate.modelId and showModels resets detailsExpanded to false
    // whenever either changes, so a card showing another model starts collapsed, and so does a
    // card after model information is hidden and shown again.
    var detailsExpanded by rememberSaveable(candidate.modelId, showModels) { mutableStateOf(false) }
    // Only the selected card gets the one-dp blue border; unselected cards have none.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = QuietColors.soft,
        border = if (selected) BorderStroke(1.dp, QuietColors.blue) else null,
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // With model information hidden the title is label, which defaults to result
                // number 1, so several cards left on the default would all show the same title.
                Text(
                    if (showModels) candidate.name else label,
                    Modifier.weight(1f),
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleMedium,
                )
                if (selected) {
                    Text(
                        appText(R.string.ui_selected_result_d8f0),
                        color = QuietColors.blue,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
            // The "empty" and "error" statuses replace the body with fixed messages; any other
            // status shows candidate.text unchanged.
            Text(
                when (candidate.status) {
                    "empty" -> appText(R.string.ui_no_text_to_insert_was_found_3ce0)
                    "error" -> appText(R.string.ui_this_model_could_not_produce_a_result_ec54)
                    else -> candidate.text
                },
                style = MaterialTheme.typography.bodyLarge,
            )
            // The edited-original line needs a non-null sourceText and either a target language or
            // a writing mode other than "cleanup"; for example, cleanup mode with no target
            // language hides it even when sourceText is set.
            candidate.sourceText
                ?.takeIf { candidate.targetLanguage != null || candidate.writingMode != "cleanup" }
                ?.let {
                    Text(
                        appText(R.string.ui_edited_original_cc8d, it),
                        color = QuietColors.muted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            // The review flag only adds a caution line and does not affect which actions are
            // offered.
            if (candidate.review) {
                Text(
                    appText(R.string.ui_check_the_meaning_and_numbers_efcf),
                    color = QuietColors.muted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            if (showModels) {
                // The button flips detailsExpanded, but its label stays the same whether the
                // details are open or closed.
                TextButton(
                    onClick = { detailsExpanded = !detailsExpanded },
                    modifier = Modifier.heightIn(min = 48.dp),
                ) {
                    Text(appText(R.string.ui_show_model_details_65ae))
                }
            }
            // Details need both flags; because detailsExpanded resets when showModels changes,
            // hiding model information always leaves the card collapsed.
            if (showModels && detailsExpanded) {
                Text(
                    "${candidate.provider} · ${seconds(candidate.seconds)}",
                    color = QuietColors.muted,
                    style = MaterialTheme.typography.bodySmall,
                )
                ModelIdentity(candidate.provider, candidate.vendor, candidate.model)
                Text(
                    appText(R.string.ui_tokens_input_output_5aad, candidate.inputTokens, candidate.outputTokens),
                    color = QuietColors.muted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Save actions exist only for "ready" and "empty"; an "error" card or any unknown
            // status offers no way to choose it.
            if (candidate.status in listOf("ready", "empty")) {
                OutlinedButton(
                    onClick = { choose(false) },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                    enabled = enabled,
                    shape = RoundedCornerShape(12.dp),
                ) { Text(appText(R.string.ui_save_copy_dff1)) }
                // The insert button also needs non-blank text, so a blank "empty" result can only
                // be saved as a copy; enabled turns both buttons off together.
                if (candidate.text.isNotBlank()) {
                    Button(
                        onClick = { choose(true) },
                        modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
                        enabled = enabled,
                        shape = RoundedCornerShape(12.dp),
                    ) { Text(appText(R.string.ui_save_and_insert_553f)) }
                }
            }
        }
    }
}

/*
 * Renders the detail view for one recorded run: the chosen result with a copy button, the source
 * transcript, a rating section and optional model details. Votes and free-text reasons go out
 * through the onFeedback callback, via retryWithCandidate and retryWithoutModel. The voting, comparing and
 * loadingHistory flags in ModelLabState disable controls while work is pending. Expand and
 * collapse flags are keyed on run.id, so opening another run starts collapsed.
 */
// Draws the history detail for one run: the preferred result, the reason editor,
// the candidate cards, model details and the action buttons.
@Composable
internal fun HistoryDetail(run: HistoryRun, state: ModelLabState, onFeedback: (String, String?, String, () -> Unit) -> Unit, onClose: () -> Unit) {
    val showModelInformation = LocalModelInformationVisible.current
    // Keyed on run.id and run.feedback, so saved feedback for this run resets the field to the
    // stored reason and drops unsaved edits. The MutableState itself is handed to
    // retryWithCandidate and retryWithoutModel, so they read the text current at click time.
    val reason = remember(run.id, run.feedback) { mutableStateOf(run.feedback?.reason.orEmpty()) }
    // rememberSaveable keeps this across configuration changes, while the run.id key resets it for
    // a different run.
    var ratingExpanded by rememberSaveable(run.id) { mutableStateOf(false) }
    // Also keyed on showModelInformation, so turning that setting off and on again starts with the
    // details collapsed.
    var detailsExpanded by rememberSaveable(run.id, showModelInformation) { mutableStateOf(false) }
    val clipboard = LocalContext.current.getSystemService(ClipboardManager::class.java)
    // Prefer the candidate marked as preferred, otherwise the first ready one with text.
    val selected = run.candidates.firstOrNull { it.modelId == run.feedback?.modelId && run.feedback?.verdict == "preferred" }
        ?: run.candidates.firstOrNull { it.status == "ready" && it.text.isNotBlank() }
    // selected is null when nothing is marked preferred and no candidate is ready with non-blank
    // text. In that case the result card and the copy button are skipped.
    if (selected != null) {
        Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = QuietColors.soft) {
            Column(Modifier.padding(16.dp), horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.spacedBy(12.dp)) {
                FlowGlyph(Modifier.size(24.dp))
                Text(selected.text, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Medium)
                if (selected.review) Text(appText(R.string.ui_check_the_meaning_and_numbers_efcf), style = MaterialTheme.typography.bodySmall, color = QuietColors.muted)
            }
        }
        val selectedText = selected
        Button({ copyCandidateText(clipboard, selectedText) }, Modifier.fillMaxWidth().heightIn(min = 56.dp), shape = RoundedCornerShape(12.dp)) { Text(appText(R.string.common_copy_0081), maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false, textAlign = TextAlign.Center) }
    }
    AppSectionTitle(appText(R.string.design_source))
    Text(run.transcript, style = MaterialTheme.typography.bodyLarge, color = QuietColors.muted)
    AppRow(
        title = appText(R.string.design_rating),
        value = run.feedback?.let { if (it.verdict == "none_good") appText(R.string.ui_rating_none_are_good_9fd2) else appText(R.string.ui_selected_result_d8f0) }.orEmpty(),
        onClick = { ratingExpanded = !ratingExpanded },
    )
    // With no result to show, the editor and candidates stay open, so feedback can still be given.
    if (ratingExpanded || selected == null) {
        // Input is cut to 500 characters, so pasting 600 keeps only the first 500.
        OutlinedTextField(reason.value, { reason.value = it.take(500) }, modifier = Modifier.fillMaxWidth(), label = { Text(appText(R.string.model_result_reason)) }, enabled = !state.voting)
        run.candidates.forEachIndexed { index, candidate ->
            val preferred = run.feedback?.modelId == candidate.modelId && run.feedback?.verdict == "preferred"
            // Only "ready" or "empty" candidates can be picked, and never while a vote or a
            // comparison is running. Labels count from 1, so the first candidate is shown as
            // result 1.
            CandidateCard(candidate, preferred, enabled = !state.voting && !state.comparing && candidate.status in listOf("ready", "empty"), label = appText(R.string.model_result_number, index + 1)) {
                retryWithCandidate(onFeedback, run, candidate, reason, clipboard, it)
            }
        }
        OutlinedButton(
            onClick = { retryWithoutModel(onFeedback, run, reason) },
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
            enabled = !state.voting && !state.comparing,
            shape = RoundedCornerShape(12.dp),
        ) { Text(appText(R.string.common_submit_7f6b), maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false, textAlign = TextAlign.Center) }
    }
    if (state.voting) LinearProgressIndicator(Modifier.fillMaxWidth())
    // Details need both the visibility setting and a selected candidate, since every line below
    // reads from selected.
    if (showModelInformation && selected != null) {
        AppRow(
            title = appText(R.string.design_model_details),
            value = selected.name,
            onClick = { detailsExpanded = !detailsExpanded },
        )
        if (detailsExpanded) {
            Text("${selected.provider} · ${seconds(selected.seconds)}", style = MaterialTheme.typography.bodySmall, color = QuietColors.muted)
            Text(appText(R.string.ui_tokens_input_output_5aad, selected.inputTokens, selected.outputTokens), style = MaterialTheme.typography.bodySmall, color = QuietColors.muted)
            // The original text is hidden for a "cleanup" result with no target language. It is
            // shown for translations and for any other writing mode.
            selected.sourceText?.takeUnless { selected.targetLanguage == null && selected.writingMode == "cleanup" }?.let { source ->
                Text(appText(R.string.ui_edited_original_cc8d, source), style = MaterialTheme.typography.bodySmall, color = QuietColors.muted)
            }
        }
    }
    // onClose asks to delete this run; blocked while history loads or a vote is pending, but not
    // during a comparison.
    TextButton(
        onClick = onClose,
        modifier = Modifier.heightIn(min = 48.dp),
        enabled = !state.loadingHistory && !state.voting,
        content = ComposableSingletonsModelLabUi.lambda331727430,
    )
}

// Seconds with two decimals, or a dash when no duration is known.
internal fun seconds(value: Double?): String =
    value?.let { String.format(Locale.US, "%.2f %s", it, appText(R.string.ui_2f_sec_4b3a)) } ?: "—"

// Names where a result came from: vendor and provider (each shown once) and the model id.
@Composable
private fun ModelIdentity(provider: String, vendor: String, model: String) {
    Text(
        (listOf(vendor, provider).filter { it.isNotBlank() }.distinct().map(::providerName) + model)
            .filter { it.isNotBlank() }.joinToString(" · "),
        color = QuietColors.muted,
        style = MaterialTheme.typography.bodySmall,
    )
}

/**
 * The comparison page: the text to compare, the models to compare it across, the results with a
 * choice per result or "none are good", and the state of a recorded comparison.
 */
@Composable
fun ComparisonPanel(
    model: ModelLabState,
    sample: String,
    onChange: (String) -> Unit,
    liveTranscript: String?,
    enabled: Boolean,
    onCompare: (List<String>) -> Unit,
    onVote: (String?, String?, String, () -> Unit) -> Unit,
    onCancelAudio: () -> Unit,
    onCancelComparison: () -> Unit,
    onClose: () -> Unit,
    onStartAudio: ((List<String>, String) -> Unit)? = null,
    onStopAudio: () -> Unit = {},
    onRetryAudio: () -> Unit = {},
) {
    val selected = remember { mutableStateOf(setOf<String>()) }
    val note = remember(model.comparison?.runId) { mutableStateOf("") }
    val clipboard = LocalContext.current.getSystemService(ClipboardManager::class.java)
    val maxModels = model.catalog?.maxModels ?: 4
    val busy = model.comparing || model.voting || model.audioBusy
    AppPageHeader(appText(R.string.ui_compare_models_3bfb), onClose)
    Text(appText(R.string.ui_compare_the_same_text_across_2_3_models_extra_models_60a6), style = MaterialTheme.typography.bodyMedium, color = QuietColors.muted)
    Text(appText(R.string.ui_comparison_keeps_default_model), style = MaterialTheme.typography.bodySmall, color = QuietColors.muted)
    OutlinedTextField(
        sample,
        { onChange(it) },
        modifier = Modifier.fillMaxWidth(),
        label = ComposableSingletonsModelLabUi.`lambda_1111572793`,
        placeholder = ComposableSingletonsModelLabUi.`lambda_1379781263`,
        enabled = enabled && !busy,
    )
    // The latest dictation can be taken over as the text to compare.
    liveTranscript?.takeIf { it.isNotBlank() && it != sample }?.let { transcript ->
        TextButton(onClick = { onChange(transcript) }, enabled = enabled && !busy, modifier = Modifier.heightIn(min = 48.dp)) {
            Text(transcript, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
    }
    model.models.forEach { choice ->
        val checked = selectedModelIds(selected).contains(choice.id)
        Row(Modifier.fillMaxWidth().heightIn(min = 48.dp), verticalAlignment = Alignment.CenterVertically) {
            Checkbox(
                checked = checked,
                onCheckedChange = { selected.setChecked(choice, it) },
                enabled = enabled && !busy && choice.available && (checked || selected.value.size < maxModels),
            )
            Text(choice.name, Modifier.weight(1f).clickable(enabled = enabled && !busy && choice.available && (checked || selected.value.size < maxModels)) { selected.toggle(choice) })
        }
    }
    Button(
        onClick = { selected.notifySelected(onCompare, model) },
        modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
        enabled = enabled && !busy && sample.isNotBlank() && model.models.count { it.id in selected.value } in 2..maxModels,
        shape = RoundedCornerShape(12.dp),
        content = ComposableSingletonsModelLabUi.`lambda_796261568`,
    )
    if (model.comparing) {
        LinearProgressIndicator(Modifier.fillMaxWidth())
        OutlinedButton(onClick = onCancelComparison, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp), shape = RoundedCornerShape(12.dp), content = ComposableSingletonsModelLabUi.`lambda_804260542`)
    }
    model.comparisonMessage?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = QuietColors.muted) }
    model.comparison?.let { run ->
        run.candidates.forEachIndexed { index, candidate ->
            val preferred = model.selected?.verdict == "preferred" && model.selected.modelId == candidate.modelId
            CandidateCard(
                candidate,
                preferred,
                enabled = enabled && !model.voting && !model.comparing,
                label = appText(R.string.model_result_number, index + 1),
            ) { insert -> reportCandidate(onVote, run, candidate, note, clipboard, insert) }
        }
        OutlinedTextField(
            note.value,
            { note.value = it.take(500) },
            modifier = Modifier.fillMaxWidth(),
            label = ComposableSingletonsModelLabUi.`lambda_437498314`,
            placeholder = ComposableSingletonsModelLabUi.lambda1031911368,
            enabled = !model.voting,
        )
        OutlinedButton(
            onClick = { reportWithoutCandidate(onVote, run, note) },
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
            enabled = enabled && !model.voting && !model.comparing,
            shape = RoundedCornerShape(12.dp),
            content = ComposableSingletonsModelLabUi.lambda1910701337,
        )
    }
    // Recording one take for several speech-to-text models, rewritten by one rewrite model.
    if (onStartAudio != null) {
        val sttSelected = remember { mutableStateOf(setOf<String>()) }
        // Rewrite models the policy allows, as the model picker offers them; the server refuses others.
        val rewriteChoices = model.models.filter { it.available && (model.policy?.role == "operator" || it.id in (model.policy?.groups?.get("rewrite")?.allowed ?: emptyList())) }
        val rewrite = remember { mutableStateOf(rewriteChoices.firstOrNull()?.id ?: "luna") }
        val sttModels = model.catalog?.inputModels(false, model.policy).orEmpty()
        AppSectionTitle(appText(R.string.model_lab_audio_tab))
        Text(appText(R.string.model_lab_audio_help), style = MaterialTheme.typography.bodyMedium, color = QuietColors.muted)
        Text(appText(R.string.model_lab_cost_note), style = MaterialTheme.typography.bodySmall, color = QuietColors.muted)
        sttModels.forEach { choice ->
            val checked = choice.id in sttSelected.value
            Row(Modifier.fillMaxWidth().heightIn(min = 48.dp), verticalAlignment = Alignment.CenterVertically) {
                Checkbox(
                    checked = checked,
                    onCheckedChange = { sttSelected.value = if (it) sttSelected.value + choice.id else sttSelected.value - choice.id },
                    enabled = enabled && !busy && choice.available && (checked || sttSelected.value.size < maxModels),
                )
                Text(choice.name, Modifier.weight(1f))
            }
        }
        Text(appText(R.string.model_lab_rewrite), style = MaterialTheme.typography.labelMedium, color = QuietColors.muted)
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            rewriteChoices.forEach { choice ->
                FilterChip(
                    selected = rewrite.value == choice.id,
                    onClick = { rewrite.value = choice.id },
                    label = { Text(choice.name) },
                    enabled = enabled && !busy,
                    modifier = Modifier.heightIn(min = 48.dp),
                )
            }
        }
        if (model.audioStage == AudioLabStage.RECORDING) {
            Button(onClick = onStopAudio, modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp), shape = RoundedCornerShape(12.dp), content = ComposableSingletonsModelLabUi.lambda1816153198)
        } else {
            Button(
                onClick = { onStartAudio(sttModels.map { it.id }.filter { it in sttSelected.value }, rewrite.value) },
                modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
                enabled = enabled && !busy && sttSelected.value.isNotEmpty(),
                shape = RoundedCornerShape(12.dp),
                content = ComposableSingletonsModelLabUi.`lambda_102627927`,
            )
        }
        if (model.hasRecordedAudio && !model.audioBusy && model.audioMessage != null) {
            OutlinedButton(onClick = onRetryAudio, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp), enabled = enabled, shape = RoundedCornerShape(12.dp), content = ComposableSingletonsModelLabUi.`lambda_2013794630`)
        }
    }
    // A recorded comparison shows its stage, each model's transcript and final text, and can be
    // discarded.
    if (model.audioBusy) {
        Text(
            appText(if (model.audioStage == AudioLabStage.PROCESSING) R.string.model_lab_processing else R.string.model_lab_recording),
            style = MaterialTheme.typography.bodyMedium,
        )
        LinearProgressIndicator(Modifier.fillMaxWidth())
    }
    model.audioMessage?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = QuietColors.muted) }
    model.audioComparison?.let { audio ->
        AppSectionTitle(appText(R.string.model_lab_audio_result))
        audio.candidates.forEach { candidate ->
            Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = QuietColors.soft) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(candidate.name, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
                    ModelIdentity(candidate.provider, candidate.vendor, candidate.model)
                    Text(appText(R.string.model_lab_stt), style = MaterialTheme.typography.labelMedium, color = QuietColors.muted)
                    Text(candidate.transcript, style = MaterialTheme.typography.bodyMedium)
                    Text(appText(R.string.model_lab_final), style = MaterialTheme.typography.labelMedium, color = QuietColors.muted)
                    Text(
                        when (candidate.status) {
                            "empty" -> appText(R.string.ui_no_text_to_insert_was_found_3ce0)
                            "error" -> appText(R.string.ui_this_model_could_not_produce_a_result_ec54)
                            else -> candidate.finalText
                        },
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    if (candidate.review) Text(appText(R.string.ui_check_the_meaning_and_numbers_efcf), style = MaterialTheme.typography.bodySmall, color = QuietColors.muted)
                    Text("${appText(R.string.model_lab_timing)} · ${seconds(candidate.seconds)}", style = MaterialTheme.typography.bodySmall, color = QuietColors.muted)
                }
            }
        }
    }
    if (model.audioBusy || model.hasRecordedAudio || model.audioComparison != null) {
        OutlinedButton(onClick = onCancelAudio, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp), shape = RoundedCornerShape(12.dp), content = ComposableSingletonsModelLabUi.`lambda_1939696034`)
    }
    TextButton(onClick = onClose, modifier = Modifier.heightIn(min = 48.dp)) {
        Text(appText(R.string.common_close_8bc4), maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false, textAlign = TextAlign.Center)
    }
}
