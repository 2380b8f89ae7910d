/*
 * Helpers that copy a model candidate's transcript to the clipboard and start retries of a history
 * run through a caller-supplied onRetry callback, which takes the run id, an optional model id,
 * the edited text and a completion callback.
 */
package org.belvotro.app

import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.runtime.MutableState

// Puts the candidate's transcript on the clipboard.
private fun copyCandidateText(manager: ClipboardManager, candidate: ModelCandidate) {
    // setPrimaryClip replaces whatever clip is already there, labelled with the resource string.
    manager.setPrimaryClip(
        ClipData.newPlainText(appText(R.string.ui_edited_text_8ae0), candidate.text)
    )
}

// Retries the history run with the candidate's model and the edited text; once the
// retry completes, the candidate's transcript is copied if copyWhenDone is set.
private fun retryWithCandidate(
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
private fun retryWithoutModel(
    onRetry: (String, String?, String, () -> Unit) -> Unit,
    run: HistoryRun,
    editedText: MutableState<String>
) {
    // A null model id and an empty completion lambda mean nothing is copied afterwards.
    onRetry(run.id, null, editedText.value) {}
}
