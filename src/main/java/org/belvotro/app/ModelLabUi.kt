/*
 * Helpers for a model-comparison screen that keep the chosen model ids in Compose state and send
 * feedback notes for a comparison run. Each feedback call passes the current note text. The
 * candidate's text is copied only when the callback runs the completion lambda it receives.
 */
package org.belvotro.app

import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.runtime.MutableState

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
    onLabCandidateFeedbackChanged: (String, String, String, () -> Unit) -> Unit,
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
    onLabCandidateFeedbackChanged: (String, String?, String, () -> Unit) -> Unit,
    run: ComparisonResult,
    note: MutableState<String>,
) {
    // A null model id and an empty completion mean nothing is ever copied for this report.
    onLabCandidateFeedbackChanged(run.runId, null, stateText(note), {})
}
