/*
 * Renders reasoning-effort controls: a label helper, a generic picker and an admin editor for a
 * PolicyGroup's per-model ReasoningRule. AdminReasoningControls reads the rule for the chosen
 * model. It shows toggle chips for the allowed set in multi-select mode and hands the default
 * choice to ReasoningPicker. Each edit builds a new PolicyGroup through copy and map addition and
 * passes it to onChange, so the caller must feed the updated group back in before the controls
 * change.
 */
package org.belvotro.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The effort "none" becomes a localized label, null becomes an empty string, and any other value
 * is shown unchanged.
 */
fun reasoningLabel(effort: String?): String =
    if (effort == "none") appText(R.string.reasoning_none) else effort.orEmpty()

@Composable
fun ReasoningPicker(
    label: String,
    allowed: List<String>,
    selected: String?,
    enabled: Boolean,
    onSelect: (String) -> Unit
) {
    var expanded by remember { mutableStateOf(false) }
    // Closes the menu whenever the option list or the enabled flag changes, so a menu opened for
    // an earlier list does not stay open.
    LaunchedEffect(allowed, enabled) { expanded = false }
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, color = QuietColors.muted, fontSize = 12.sp, modifier = Modifier.weight(1f))
        // With exactly one option there is nothing to choose, so the value is shown as plain text
        // instead of a button.
        if (allowed.size == 1) {
            Text(reasoningLabel(allowed.single()), modifier = Modifier.semantics { contentDescription = "$label: ${allowed.single()}" }, color = QuietColors.muted, fontSize = 12.sp)
        } else {
            Box {
                TextButton(onClick = { expanded = true }, modifier = Modifier.heightIn(min = 48.dp).semantics { contentDescription = "$label: $selected" }, enabled = enabled && allowed.isNotEmpty()) {
                    Text("${reasoningLabel(selected)} ▾", fontSize = 12.sp)
                }
                // Checking enabled here as well hides an open menu in the same frame that the
                // control is disabled, before the effect above resets expanded.
                DropdownMenu(expanded = expanded && enabled, onDismissRequest = { expanded = false }) {
                    for (effort in allowed) DropdownMenuItem(text = { PickerItemText(reasoningLabel(effort), compact = true) }, onClick = { onSelect(effort); expanded = false })
                }
            }
        }
    }
}

@OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)
@Composable
fun AdminReasoningControls(group: PolicyGroup, choice: ModelChoice?, singleSelect: Boolean, enabled: Boolean, onChange: (PolicyGroup) -> Unit) {
    // Nothing is drawn unless there is a model, the group has a rule for it, the model is in the
    // group's allowed list and it offers at least one effort.
    if (choice == null) return
    val rule = group.reasoning[choice.id] ?: return
    if (choice.id !in group.allowed || choice.reasoningEfforts.isEmpty()) return
    Column(Modifier.fillMaxWidth().padding(start = 12.dp, end = 4.dp, bottom = 4.dp)) {
        // Chips for editing the allowed set appear only in multi-select mode.
        if (!singleSelect) {
            Text(appText(R.string.reasoning_allowed), color = QuietColors.muted, fontSize = 12.sp)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                for (effort in choice.reasoningEfforts) {
                    // The default effort always stays allowed, so its chip cannot be toggled.
                    val required = effort == rule.default
                    // A tap removes an allowed effort or adds one. Adding rebuilds the list from
                    // the model's efforts, so the order follows the model: efforts [low, medium,
                    // high] with allowed [high] become [low, high] after tapping low.
                    FilterChip(
                        selected = effort in rule.allowed,
                        onClick = { val next = if (effort in rule.allowed) rule.allowed - effort else choice.reasoningEfforts.filter { it in rule.allowed || it == effort }; onChange(group.copy(reasoning = group.reasoning + (choice.id to rule.copy(allowed = next)))) },
                        label = { Text(reasoningLabel(effort)) },
                        modifier = Modifier.heightIn(min = 48.dp).semantics { contentDescription = "${choice.name}: $effort"; if (!enabled || required) disabled() },
                        enabled = enabled && !required
                    )
                }
            }
        }
        // In single-select mode the picker offers every model effort, and a pick makes that effort
        // both the only allowed one and the default. Otherwise it picks the default from the
        // allowed set and leaves that set unchanged.
        ReasoningPicker(if (singleSelect) appText(R.string.reasoning_effort) else appText(R.string.reasoning_default), if (singleSelect) choice.reasoningEfforts else rule.allowed, rule.default, enabled) { effort ->
            onChange(group.copy(reasoning = group.reasoning + (choice.id to ReasoningRule(allowed = if (singleSelect) listOf(effort) else rule.allowed, default = effort))))
        }
    }
}
