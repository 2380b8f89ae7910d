/*
 * Renders the detail view for one recorded run: the chosen result with a copy button, the source
 * transcript, a rating section and optional model details. Votes and free-text reasons go out
 * through the onFeedback callback, via voteCandidate and submitReason. The voting, comparing and
 * loadingHistory flags in ModelLabState disable controls while work is pending. Expand and
 * collapse flags are keyed on run.id, so opening another run starts collapsed.
 */
package org.belvotro.app

import android.content.ClipboardManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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

// Draws the history detail for one run: the preferred result, the reason editor,
// the candidate cards, model details and the action buttons.
@Composable
private fun HistoryDetail(run: HistoryRun, state: ModelLabState, onFeedback: (String, String, String, () -> Unit) -> Unit, onClose: () -> Unit) {
    val showModelInformation = LocalModelInformationVisible.current
    // Keyed on run.id and run.feedback, so saved feedback for this run resets the field to the
    // stored reason and drops unsaved edits. The MutableState itself is handed to voteCandidate
    // and submitReason, so they read the text current at click time.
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
        Button({ copyCandidate(clipboard, selectedText) }, Modifier.fillMaxWidth().heightIn(min = 56.dp), shape = RoundedCornerShape(12.dp)) { Text(appText(R.string.common_copy_0081), maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false, textAlign = TextAlign.Center) }
    }
    AppSectionTitle(appText(R.string.design_source))
    Text(run.transcript, style = MaterialTheme.typography.bodyLarge, color = QuietColors.muted)
    AppRow(
        label = appText(R.string.design_rating),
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
            CandidateCard(candidate, preferred, isSelectable = !state.voting && !state.comparing && candidate.status in listOf("ready", "empty"), label = appText(R.string.model_result_number, index + 1)) {
                voteCandidate(onFeedback, run, candidate, reason, clipboard, it)
            }
        }
        OutlinedButton(
            onClick = { submitReason(onFeedback, run, reason) },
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
            label = appText(R.string.design_model_details),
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
    // Closing is blocked while history loads or a vote is pending, but not during a comparison.
    TextButton(
        onClick = onClose,
        modifier = Modifier.heightIn(min = 48.dp),
        enabled = !state.loadingHistory && !state.voting,
    ) { Text(appText(R.string.common_close_8bc4), maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false, textAlign = TextAlign.Center) }
}
