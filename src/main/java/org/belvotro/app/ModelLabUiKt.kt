/*
 * Renders the history screen for model comparison runs as one of three views: a detail page for a
 * single run, a summary statistics page, or the main list with language filters, paging and
 * refresh. All data is read from the ModelLabState passed in. The panel never changes that state
 * itself; it calls refresh with a language code and an append flag, and it calls vote and delete.
 * Which view shows is driven by the saveable detailId and summaryVisible, while the pending
 * deletion is held separately so its dialog can appear over any view.
 */
package org.belvotro.app

import android.content.ClipData
import android.content.ClipboardManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * The Boolean passed to refresh is true only from the "more" button, where it asks to load further
 * runs for the current filter; language chips and the refresh button pass false to reload from the
 * start. vote is handed straight to HistoryDetail.
 */
@Composable
fun MonitoringPanel(
    lab: ModelLabState,
    refresh: (String, Boolean) -> Unit,
    vote: (String, String?, String, () -> Unit) -> Unit,
    delete: (String) -> Unit,
) {
    // This flag decides whether model names and per-model statistics are shown, or whether results
    // appear only as numbered candidates.
    val showModelInfo = LocalModelInformationVisible.current
    // Held with remember rather than rememberSaveable, so an open delete confirmation is dropped
    // on a configuration change.
    val pendingDelete = remember { mutableStateOf<HistoryRun?>(null) }
    // Only the run id is saved, and the run itself is looked up again in lab.history on every
    // recomposition.
    val detailId = rememberSaveable { mutableStateOf<String?>(null) }
    val summaryVisible = rememberSaveable { mutableStateOf(false) }
    // Null when no run is selected, or when the selected id is not in the loaded history, for
    // example after a filter change or a deletion.
    val detail = lab.history.firstOrNull { it.id == detailId.value }
    // Leave the detail page once its run is no longer in the loaded history.
    LaunchedEffect(detailId.value, lab.history, lab.loadingHistory) {
        // The loading check keeps the page open while a load is in progress, so the id is cleared
        // only against history that has finished loading.
        if (detailId.value != null && detail == null && !lab.loadingHistory) detailId.value = null
    }
    // BackHandler is enabled only on a subpage, so back presses on the main list pass on to other
    // handlers.
    val subpage = detailId.value != null || summaryVisible.value
    BackHandler(subpage) { detailId.value = null; summaryVisible.value = false }
    // If both flags are set, the detail page takes precedence over the summary.
    if (detail != null) {
        AppPageHeader(appText(R.string.design_history_detail)) { detailId.value = null }
        Text(
            "${detail.createdAt} · ${languageName(detail.language)} · ${writingOperationLabel(detail.writingMode, detail.targetLanguage)}",
            style = MaterialTheme.typography.bodySmall,
            color = QuietColors.muted,
        )
        // This callback only opens the confirmation dialog; the deletion itself happens in the
        // dialog's confirm button.
        HistoryDetail(detail, lab, vote) { pendingDelete.value = detail }
    } else if (summaryVisible.value) {
        AppPageHeader(appText(R.string.design_history_summary)) { summaryVisible.value = false }
        // When no summary has loaded, the empty-history text is shown instead.
        lab.summary?.let { summary ->
            Surface(
                Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                color = QuietColors.soft,
            ) {
                Column(
                    Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text(
                        appText(
                            R.string.ui_total_comparisons_ratings_94f1,
                            summary.total,
                            summary.comparisons,
                            summary.feedbackCount,
                        ),
                        style = MaterialTheme.typography.titleMedium,
                    )
                    Text(
                        appText(R.string.ui_none_are_good_0b3a, summary.noneGood),
                        style = MaterialTheme.typography.bodySmall,
                        color = QuietColors.muted,
                    )
                }
            }
            // Per-model statistics follow the current language filter, and a blank filter keeps
            // every language.
            if (showModelInfo) {
                summary.stats.filter { lab.languageFilter.isBlank() || it.language == lab.languageFilter }.forEach { stat ->
                    val mode = stat.targetLanguage?.let { target -> appText(
                        R.string.ui_translation_866f,
                        languageName(target),
                    ) } ?: appText(R.string.ui_editing_3264)
                    AppSectionTitle(
                        appText(
                            R.string.ui_value_89d7,
                            languageName(stat.language),
                            mode,
                            stat.name,
                        ),
                    )
                    Text(
                        appText(
                            R.string.ui_results_successes_errors_7815,
                            stat.runs,
                            stat.successes,
                            stat.errors,
                        ),
                    )
                    Text(
                        appText(
                            R.string.ui_preferred_median_response_41d0,
                            stat.preferred,
                            seconds(stat.medianSeconds),
                        ),
                    )
                    Text(
                        appText(R.string.ui_tokens_input_output_5aad, stat.inputTokens, stat.outputTokens),
                        style = MaterialTheme.typography.bodySmall,
                        color = QuietColors.muted,
                    )
                    HorizontalDivider(color = QuietColors.line)
                }
            }
        } ?: Text(
            appText(R.string.design_history_empty),
            color = QuietColors.muted,
        )
    } else {
        AppPageHeader(appText(R.string.design_history))
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Text(appText(R.string.design_recent_input), style = MaterialTheme.typography.titleMedium)
            // The button stays disabled until lab.summary is available.
            TextButton(onClick = { summaryVisible.value = true }, modifier = Modifier.heightIn(min = 48.dp), enabled = lab.summary != null) { Text("통계 보기") }
        }
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The empty code stands for all languages. Tapping a chip reloads that language from
            // the start, with append set to false.
            listOf(
                "" to appText(R.string.ui_all_languages_3b8a),
                "ko" to "한국어",
                "en" to "English",
                "ja" to "日本語",
            ).forEach { (code, label) ->
                FilterChip(
                    selected = lab.languageFilter == code,
                    onClick = { refresh(code, false) },
                    label = { Text(label) },
                    modifier = Modifier.heightIn(min = 48.dp),
                    enabled = !lab.voting && !lab.loadingHistory,
                )
            }
        }
        if (lab.loadingHistory) LinearProgressIndicator(Modifier.fillMaxWidth())
        lab.historyMessage?.let {
            Text(
                it,
                style = MaterialTheme.typography.bodySmall,
                color = QuietColors.muted,
            )
        }
        // The empty illustration appears only when nothing is loaded, nothing is loading and there
        // is no message, so it never sits beside an error or status text.
        if (lab.history.isEmpty() && !lab.loadingHistory && lab.historyMessage == null) {
            Column(
                Modifier.fillMaxWidth().padding(vertical = 48.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                FlowGlyph(Modifier.size(40.dp))
                Text(text = appText(R.string.design_history_empty),
                    style = MaterialTheme.typography.titleMedium)
                Text(
                    appText(R.string.design_history_empty_body),
                    style = MaterialTheme.typography.bodyMedium,
                    color = QuietColors.muted,
                )
            }
        }
        state@ Unit
        // As an example, if the feedback verdict is "preferred" for model m2, the m2 candidate is
        // chosen. For any other verdict, takeIf yields null and the first ready candidate with
        // non-blank text is used instead.
        lab.history.forEach { run ->
            // Prefer the preferred candidate, otherwise the first ready one with text.
            val chosen = run.candidates.firstOrNull { it.modelId == run.feedback?.modelId }
                .takeIf { run.feedback?.verdict == "preferred" }
                ?: run.candidates.firstOrNull { it.status == "ready" && it.text.isNotBlank() }
            Column(
                Modifier.fillMaxWidth().clickable(enabled = !lab.voting) { detailId.value = run.id }.padding(vertical = 16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(
                    run.createdAt,
                    style = MaterialTheme.typography.bodySmall,
                    color = QuietColors.muted,
                )
                // When no candidate qualifies, the run's original transcript is shown instead.
                Text(
                    chosen?.text ?: run.transcript,
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = FontWeight.Medium,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    "${languageName(run.language)} · ${writingOperationLabel(run.writingMode, run.targetLanguage)}",
                    style = MaterialTheme.typography.bodySmall,
                    color = QuietColors.muted,
                )
                // This line appears only for runs that have feedback. A "none_good" verdict shows
                // a fixed label; any other verdict names the selected candidate.
                run.feedback?.let { feedback ->
                    val selectedText = if (feedback.verdict == "none_good") {
                        appText(R.string.ui_rating_none_are_good_9fd2)
                    } else {
                        val label = if (showModelInfo) {
                            // Falls back to the raw modelId when no candidate carries that id.
                            run.candidates.firstOrNull { it.modelId == feedback.modelId }?.name ?: feedback.modelId.orEmpty()
                        } else {
                            // indexOfFirst returns -1 when no candidate matches, so the number
                            // becomes 0 and coerceAtLeast(1) shows "1". A match at index 2 shows
                            // 3.
                            val candidateNumber = run.candidates.indexOfFirst {
                                it.modelId == feedback.modelId
                            } + 1
                            appText(R.string.model_result_number, candidateNumber.coerceAtLeast(1))
                        }
                        appText(R.string.ui_selected_7516, label)
                    }
                    Text(selectedText, style = MaterialTheme.typography.bodySmall, color = QuietColors.blue)
                }
            }
            HorizontalDivider(color = QuietColors.line)
        }
        // Paging keeps the current language filter and asks for more runs with append set to true.
        if (lab.moreHistory) {
            OutlinedButton(
                onClick = { refresh(lab.languageFilter, true) },
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                enabled = !lab.loadingHistory && !lab.voting,
                shape = RoundedCornerShape(12.dp),
            ) { Text(appText(R.string.design_history_more)) }
        }
        // Reloads the current language filter from the start, and is disabled while loading or
        // voting.
        TextButton(
            onClick = { refresh(lab.languageFilter, false) },
            modifier = Modifier.heightIn(min = 48.dp),
            enabled = !lab.loadingHistory && !lab.voting,
        ) { Text("새로고침") }
    }
    // The dialog is placed outside the view branches, so it can appear over any of them.
    // Confirming clears the pending run, leaves the detail page and then calls delete with the
    // run's id. Dismissing only clears the pending run.
    pendingDelete.value?.let { run ->
        AlertDialog(
            onDismissRequest = { pendingDelete.value = null },
            title = { Text("이 기록을 삭제할까요?") },
            text = { Text("이 작업은 되돌릴 수 없습니다. 선택한 기록만 삭제되며 전체 기록이나 통계에는 영향을 주지 않습니다.") },
            confirmButton = {
                TextButton(onClick = { pendingDelete.value = null; detailId.value = null; delete(run.id) }) { Text("삭제") }
            },
            dismissButton = { TextButton(onClick = { pendingDelete.value = null }) { Text("취소") } },
        )
    }
}

/*
 * Helpers that copy a model candidate's transcript to the clipboard and start retries of a history
 * run through a caller-supplied onRetry callback, which takes the run id, an optional model id,
 * the edited text and a completion callback.
 */
// Puts the candidate's transcript on the clipboard.
internal fun copyCandidateText(manager: ClipboardManager, candidate: ModelCandidate) {
    // setPrimaryClip replaces whatever clip is already there, labelled with the resource string.
    manager.setPrimaryClip(
        ClipData.newPlainText(appText(R.string.ui_edited_text_8ae0), candidate.text)
    )
}

// Retries the history run with the candidate's model and the edited text; once the
// retry completes, the candidate's transcript is copied if copyWhenDone is set.
internal fun retryWithCandidate(
    onRetry: (String, String?, String, () -> Unit) -> Unit,
    run: HistoryRun,
    candidate: ModelCandidate,
    editedText: MutableState<String>,
    manager: ClipboardManager,
    copyWhenDone: Boolean
) {
    // The edited text is read once, when the retry starts, so later edits don't reach this retry.
    onRetry(run.id, candidate.modelId, editedText.value) {
        // This check runs only when onRetry calls the completion lambda, so nothing is copied if
        // the callback never fires.
        if (copyWhenDone) {
            manager.setPrimaryClip(
                ClipData.newPlainText(appText(R.string.ui_edited_text_8ae0), candidate.text)
            )
        }
    }
}

// Retries the history run with the edited text and no specific model.
internal fun retryWithoutModel(
    onRetry: (String, String?, String, () -> Unit) -> Unit,
    run: HistoryRun,
    editedText: MutableState<String>
) {
    // A null model id and an empty completion lambda mean nothing is copied afterwards.
    onRetry(run.id, null, editedText.value) {}
}
