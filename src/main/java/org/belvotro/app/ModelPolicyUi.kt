/*
 * Renders an operator screen for editing model policies for one audience at a time, "tester" or
 * "user", across each policy group. All data comes from ModelPolicyState, and every change goes
 * out through the callbacks; edits are rules built with toggle, choose and seeded and passed to
 * edit. The screen keeps only three local UI flags: the group whose picker sheet is open, whether
 * the review sheet is shown, and an action held back until the leave dialog is answered. Saving
 * takes two steps: the footer button opens a review sheet that diffs snapshot.policies against
 * draft, and only that sheet's apply button calls save. While saving, back navigation, dismissing
 * the review sheet and most controls are blocked.
 */
package org.belvotro.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Any group key not listed here, "rewrite" included, falls back to the generic policy_edit title.
 */
internal fun groupTitle(group: String) = appText(
    when (group) {
        "input" -> R.string.policy_input
        "realtime" -> R.string.model_picker_realtime_stt
        "dictation" -> R.string.model_picker_standard_stt
        else -> R.string.policy_edit
    },
)

/**
 * "input" and "rewrite" list the rewrite catalog as it is. Every other group lists stt entries.
 * "realtime" filters on supportsRealtime and takes availability from realtimeAvailable. Any other
 * key, such as "dictation", filters on supportsDictation and uses available.
 */
private fun choices(snapshot: AdminModelPolicies, group: String) = if (group in setOf("input", "rewrite")) {
    snapshot.rewrite.map { PolicyChoice(it.id, it.name, it.available) }
} else {
    snapshot.stt.filter { if (group == "realtime") it.supportsRealtime else it.supportsDictation }
        .map { PolicyChoice(it.id, it.name, if (group == "realtime") it.realtimeAvailable else it.available) }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ModelPolicyScreen(
    state: ModelPolicyState,
    audience: (String) -> Unit,
    edit: (String, PolicyGroup) -> Unit,
    reset: () -> Unit,
    load: () -> Unit,
    save: () -> Unit,
    onBack: () -> Unit,
) {
    // A non-null value opens the picker sheet for that group. Only the user-audience row sets it.
    var choiceGroup by remember { mutableStateOf<String?>(null) }
    // True while the review sheet is shown.
    var confirm by remember { mutableStateOf(false) }
    // An action deferred by navigate. While it is non-null the leave dialog is shown, and
    // confirming the dialog runs the action.
    var leave by remember { mutableStateOf<(() -> Unit)?>(null) }
    // With unsaved changes the action waits for the leave dialog.
    fun navigate(action: () -> Unit) {
        // The guard also needs a loaded snapshot. With no snapshot, the action runs at once even
        // if changed is not empty.
        if (state.changed.isNotEmpty() && state.snapshot != null) leave = action else action()
    }
    // The handler is always enabled, so a back press during a save is consumed and does nothing.
    BackHandler { if (!state.saving) navigate(onBack) }
    // Keyed on snapshot and saved, so it runs again when either changes. It closes both sheets
    // after a successful save or when the snapshot is cleared.
    LaunchedEffect(state.snapshot, state.saved) { if (state.saved || state.snapshot == null) { confirm = false; choiceGroup = null } }
    val blue = Color(0xFF2C4CFF)
    val muted = Color(0xFF626B7B)
    val line = Color(0xFFECEEF3)
    Column(Modifier.fillMaxSize().background(Color.White)) {
        Row(Modifier.fillMaxWidth().padding(end = 8.dp).height(56.dp), verticalAlignment = Alignment.CenterVertically) {
            TextButton({ navigate(onBack) }, Modifier.size(48.dp), contentPadding = PaddingValues(0.dp), enabled = !state.saving) { BackIcon() }
            Text(appText(R.string.policy_title), Modifier.weight(1f), fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
            Text(appText(R.string.policy_operator), Modifier.padding(end = 12.dp).background(Color(0xFFF1F2FF), RoundedCornerShape(6.dp)).padding(horizontal = 10.dp, vertical = 5.dp), color = blue, fontSize = 11.sp)
        }
        Row(Modifier.padding(horizontal = 20.dp).fillMaxWidth().background(Color(0xFFF6F7F9), RoundedCornerShape(10.dp)).padding(3.dp), verticalAlignment = Alignment.Top) {
            // Switching audience goes through navigate, so unsaved edits trigger the leave dialog
            // before audience runs.
            listOf("tester" to R.string.policy_testers, "user" to R.string.policy_users).forEach { (value, label) ->
                TextButton({ navigate { audience(value) } }, Modifier.weight(1f).heightIn(min = 48.dp).background(if (state.audience == value) Color.White else Color.Transparent, RoundedCornerShape(8.dp)), enabled = !state.saving && !state.loading, contentPadding = PaddingValues(0.dp)) { Text(appText(label), color = if (state.audience == value) blue else muted) }
            }
        }
        // weight(1f) gives the scrolling list the leftover height, which keeps the footer pinned
        // below it.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 20.dp)) {
            Row(Modifier.padding(top = 16.dp, bottom = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                // When no snapshot is loaded, the channel badge shows a dash.
                Text(state.snapshot?.channel ?: "—", Modifier.background(Color(0xFFF1F2FF), RoundedCornerShape(6.dp)).padding(horizontal = 8.dp, vertical = 4.dp), color = blue, fontSize = 11.sp)
                Text(appText(if (state.audience == "tester") R.string.policy_tester_hint else R.string.policy_user_hint), Modifier.padding(start = 12.dp), color = muted, fontSize = 12.sp)
            }
            Text(appText(if (state.audience == "tester") R.string.policy_check_hint else R.string.policy_fixed_hint), Modifier.padding(bottom = 18.dp), color = muted, fontSize = 12.sp)
            if (state.loading) LinearProgressIndicator(Modifier.fillMaxWidth())
            state.snapshot?.let { snapshot ->
                policyGroups.forEach { group ->
                    val rule = state.draft[group] ?: return@forEach
                    val options = choices(snapshot, group)
                    // For users each group collapses to one tappable row that opens the picker
                    // sheet. The accessibility text falls back to the raw default id when that id
                    // is not among the options.
                    if (state.audience == "user") {
                        val selected = options.firstOrNull { it.id == rule.default }
                        Surface(onClick = { choiceGroup = group }, modifier = Modifier.semantics { contentDescription = "${groupTitle(group)}: ${selected?.name ?: rule.default}" }, enabled = !state.saving && !state.loading, color = Color.White) { Text(groupTitle(group)) }
                        if (group in listOf("input", "rewrite")) {
                            // Reasoning controls for users cover only the current default's
                            // catalog entry. For STT groups the entry is not looked up, since only
                            // input and rewrite reach this branch.
                            val selectedCatalog = snapshot.rewrite.firstOrNull { it.id == rule.default }
                            AdminReasoningControls(rule, selectedCatalog, true, !state.saving && !state.loading) { edit(group, it) }
                        }
                        HorizontalDivider(color = line)
                        Spacer(Modifier.height(8.dp))
                        // Returning here skips the per-option list below, which only the non-user
                        // audience sees.
                        return@forEach
                    }
                    // The trailing label reads policy_default for testers and policy_fixed for any
                    // other audience that reaches this point.
                    Row(Modifier.fillMaxWidth().background(Color(0xFFF6F7F9), RoundedCornerShape(6.dp)).padding(horizontal = 10.dp, vertical = 7.dp), verticalAlignment = Alignment.CenterVertically) { Text(groupTitle(group), Modifier.weight(1f), fontSize = 12.sp, fontWeight = FontWeight.SemiBold); Text(appText(if (state.audience == "tester") R.string.policy_default else R.string.policy_fixed), color = muted, fontSize = 11.sp) }
                    options.forEach { option ->
                        val enabled = option.available && !state.saving && !state.loading
                        Row(Modifier.fillMaxWidth().heightIn(min = 48.dp), verticalAlignment = Alignment.CenterVertically) {
                            // An unavailable option can still be unchecked if it is allowed, but
                            // it cannot be newly allowed. The current default can never be
                            // unchecked. The catalog entry passed to seeded is looked up in
                            // rewrite for every group, so an STT id that is not found there gives
                            // null.
                            if (state.audience == "tester") Checkbox(option.id in rule.allowed, { _ -> edit(group, rule.toggle(option.id).seeded(snapshot.rewrite.firstOrNull { it.id == option.id })) }, Modifier.semantics { contentDescription = appText(R.string.policy_allow, option.name) }, enabled = (option.available || option.id in rule.allowed) && !state.saving && !state.loading && option.id != rule.default, colors = CheckboxDefaults.colors(checkedColor = blue, disabledCheckedColor = blue))
                            Column(Modifier.weight(1f)) { Text(option.name, color = if (option.available) QuietColors.ink else muted, fontSize = 15.sp); if (!option.available) Text(appText(R.string.model_lab_unavailable), color = muted, fontSize = 11.sp) }
                            // The second argument to choose is false in this branch for testers
                            // and true for users.
                            RadioButton(option.id == rule.default, {
                                edit(group, rule.choose(option.id, state.audience == "user")
                                    .seeded(snapshot.rewrite.firstOrNull { it.id == option.id }))
                            }, Modifier.semantics { contentDescription = appText(R.string.policy_make_default, option.name) }, enabled = enabled, colors = RadioButtonDefaults.colors(selectedColor = blue))
                        }
                        if (group in listOf("input", "rewrite")) {
                            val optionCatalog = snapshot.rewrite.firstOrNull { it.id == option.id }
                            // Each option gets its own reasoning controls, built from that
                            // option's catalog entry and enabled on the same terms as its radio
                            // button.
                            AdminReasoningControls(rule, optionCatalog, false, enabled) { edit(group, it) }
                        }
                        HorizontalDivider(color = line)
                    }
                    Spacer(Modifier.height(12.dp))
                }
            }
            // Without a conflict the retry saves again; otherwise the policies are reloaded.
            state.error?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 12.sp); TextButton({ if (!state.conflict && state.snapshot != null) save() else navigate(load) }, enabled = !state.saving) { Text(appText(if (state.conflict) R.string.policy_reload else R.string.design_retry)) } }
        }
        HorizontalDivider(color = line)
        Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 12.dp)) {
            Row(Modifier.fillMaxWidth().heightIn(min = 48.dp), verticalAlignment = Alignment.CenterVertically) {
                // Shows the saved message after a successful save. Otherwise it shows the count of
                // changed groups, for example 2 when input and realtime differ.
                Text(if (state.saved) appText(R.string.policy_saved) else appText(R.string.policy_changes, state.changed.size), Modifier.weight(1f), color = if (state.saved) blue else muted, fontSize = 12.sp)
                // Reset is enabled only when there are edits, and not during a save.
                TextButton(reset, enabled = state.changed.isNotEmpty() && !state.saving, contentPadding = PaddingValues(horizontal = 0.dp)) {
                    ResetLabel()
                }
            }
            // Opens the review sheet rather than saving. It is disabled during a conflict, which
            // leaves the error row's reload button as the way forward.
            Button({ confirm = true }, Modifier.fillMaxWidth().heightIn(min = 48.dp), enabled = state.snapshot != null && state.changed.isNotEmpty() && !state.saving && !state.loading && !state.conflict, shape = RoundedCornerShape(12.dp), colors = ButtonDefaults.buttonColors(containerColor = blue)) { Text(appText(if (state.saving) R.string.policy_saving else if (state.audience == "tester") R.string.policy_save_tester else R.string.policy_save_user), fontSize = 14.sp, fontWeight = FontWeight.SemiBold) }
        }
    }
    // Picking an option in the sheet applies choose with true, seeds it from the rewrite catalog
    // and closes the sheet. If draft has no rule for the group, the sheet only closes. Unavailable
    // options cannot be picked.
    choiceGroup?.let { group -> ModalBottomSheet({ choiceGroup = null }, containerColor = Color.White) { Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(start = 20.dp, end = 20.dp, bottom = 24.dp)) { Text(groupTitle(group), fontSize = 20.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(bottom = 12.dp)); state.snapshot?.let { choices(it, group) }?.forEach { option -> Row(Modifier.fillMaxWidth().heightIn(min = 48.dp), verticalAlignment = Alignment.CenterVertically) { Column(Modifier.weight(1f)) { Text(option.name, color = if (option.available) QuietColors.ink else muted, fontSize = 15.sp); if (!option.available) Text(appText(R.string.model_lab_unavailable), color = muted, fontSize = 11.sp) }; RadioButton(state.draft[group]?.default == option.id, { state.draft[group]?.let { edit(group, it.choose(option.id, true).seeded(state.snapshot?.rewrite?.firstOrNull { it.id == option.id })) }; choiceGroup = null }, Modifier.semantics { contentDescription = appText(R.string.policy_make_default, option.name) }, enabled = option.available && !state.saving, colors = RadioButtonDefaults.colors(selectedColor = blue)) }; HorizontalDivider(color = line) } } } }
    // The confirmValueChange lambda is captured once by the sheet state. Reading saving through
    // rememberUpdatedState lets it see the current value instead of the first one.
    val saving by rememberUpdatedState(state.saving)
    // Refuses any move to Hidden while a save is running, so the review sheet cannot be swiped
    // away mid-save.
    val confirmSheet = rememberModalBottomSheetState(confirmValueChange = { it != SheetValue.Hidden || !saving })
    // The dismiss request carries the same guard as the sheet state, so a tap outside the sheet
    // during a save is also ignored.
    if (confirm) ModalBottomSheet({ if (!state.saving) confirm = false }, sheetState = confirmSheet, containerColor = Color.White) {
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(start = 20.dp, end = 20.dp, bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(appText(R.string.policy_review), fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
            Text("${state.snapshot?.channel} · ${appText(if (state.audience == "tester") R.string.policy_testers else R.string.policy_users)}", color = muted, fontSize = 12.sp)
            state.changed.forEach { group ->
                val snapshot = state.snapshot ?: return@forEach
                // getValue throws if the audience or group is missing. Every changed group must
                // therefore exist in snapshot.policies for the current audience and in draft.
                val before = snapshot.policies.getValue(state.audience).getValue(group)
                val after = state.draft.getValue(group)
                // Maps ids to display names. Every diff line falls back to the raw id when the id
                // is not among the group's choices.
                val options = choices(snapshot, group).associate { it.id to it.name }
                Text(groupTitle(group), fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                // A line is shown only when the default changed, for example "Model A → Model B".
                if (before.default != after.default) {
                    Text("${options[before.default] ?: before.default} → ${options[after.default] ?: after.default}", fontSize = 14.sp)
                }
                // Only endpoints that are still allowed are diffed, and only if their setting
                // differs from before. If before had [low, medium] and after has [low, medium,
                // high] with default medium, the line reads low/medium → low/medium/high with the
                // default shown in parentheses. A missing earlier setting shows as a dash.
                after.reasoning.filterKeys { it in after.allowed }.forEach { (endpointId, value) ->
                    if (before.reasoning[endpointId] != value) {
                        Text(
                            "${options[endpointId] ?: endpointId} · ${appText(R.string.reasoning_effort)}: " +
                                "${before.reasoning[endpointId]?.allowed?.joinToString("/") ?: "—"} → " +
                                "${value.allowed.joinToString("/")} (${appText(R.string.policy_default)}: ${value.default})",
                            fontSize = 12.sp,
                        )
                    }
                }
                (after.allowed - before.allowed.toSet()).forEach { Text("+ ${options[it] ?: it}", color = blue, fontSize = 14.sp) }
                (before.allowed - after.allowed.toSet()).forEach { Text("− ${options[it] ?: it}", color = muted, fontSize = 14.sp) }
            }
            // Errors from a failed apply appear inside the sheet, because it stays open unless the
            // save succeeds.
            state.error?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 12.sp) }
            // The only place save is triggered from the review flow. It is blocked during a save
            // and during a conflict.
            Button(save, Modifier.fillMaxWidth().heightIn(min = 48.dp), enabled = !state.saving && !state.conflict, shape = RoundedCornerShape(12.dp), colors = ButtonDefaults.buttonColors(containerColor = blue)) { Text(appText(R.string.policy_apply), fontSize = 14.sp) }
            // During a conflict this button only closes the sheet. The reload itself goes through
            // the main list's error button, which calls load via navigate.
            if (state.conflict) TextButton({ confirm = false }) { ReloadLabel() }
        }
    }
    // Both buttons clear leave first, and confirm then runs the deferred action, so the dialog
    // closes whatever state that action produces.
    leave?.let { action ->
        AlertDialog({ leave = null }, confirmButton = { TextButton({ leave = null; action() }) { LeaveLabel() } }, dismissButton = { TextButton({ leave = null }) { CancelLabel() } }, title = { LeaveMessage() })
    }
}
