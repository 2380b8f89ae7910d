/*
 * Renders one model candidate as a rounded card whose content depends on its status string and on
 * the LocalModelInformationVisible setting. That setting picks between the model name and a plain
 * label for the title, and gates a collapsible details section. Status decides the body text and
 * whether save actions appear. A chosen action reports back through choose, with true for saving
 * and inserting and false for saving a copy only.
 */
package org.belvotro.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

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
