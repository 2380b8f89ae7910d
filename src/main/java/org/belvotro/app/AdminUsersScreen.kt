package org.belvotro.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The operator users page: search accounts by e-mail or id and role, page through them, and grant
 * credits to one user. A grant that did not finish stays pending and is retried with its stored
 * idempotency key, so it is applied at most once.
 */
@Composable
fun AdminUsersScreen(
    state: AdminUsersState,
    model: AdminUsersViewModel,
    onBack: () -> Unit,
) {
    var confirm by remember { mutableStateOf(false) }
    BackHandler { if (!state.saving) onBack() }
    // A finished or failed grant closes the confirmation.
    LaunchedEffect(state.saving, state.saved) { if (state.saved || state.selected == null) confirm = false }
    Column(Modifier.fillMaxSize()) {
        AppPageHeader(appText(R.string.admin_users_title)) { if (!state.saving) onBack() }
        if (state.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("${appText(R.string.admin_users_channel)}: stable", color = QuietColors.blue, style = MaterialTheme.typography.bodySmall)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(state.query, { model.filter(query = it) }, Modifier.weight(1f), enabled = state.canEdit, singleLine = true, label = { Text(appText(R.string.admin_users_search_hint)) })
                Button({ model.load() }, enabled = state.canEdit) { Text(appText(R.string.admin_users_search)) }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                listOf("all" to R.string.admin_users_role_all, "admin" to R.string.admin_users_role_admin, "tester" to R.string.admin_users_role_tester, "user" to R.string.admin_users_role_user).forEach { (role, label) ->
                    FilterChip(state.role == role, { model.filter(role = role); model.load() }, { Text(appText(label)) }, enabled = state.canEdit)
                }
            }
            state.error?.let { Text(appText(it), color = MaterialTheme.colorScheme.error) }
            state.pending?.let { pending ->
                // The unfinished grant blocks every other action until it is retried.
                CostCard {
                    Text(appText(R.string.admin_users_retry_help))
                    Text("${pending.user.email} · ${creditAmount(pending.amount)} · ${pending.reason}", style = MaterialTheme.typography.bodySmall)
                    Button(model::grant, enabled = !state.busy) { Text(appText(R.string.admin_users_retry)) }
                }
            }
            val selected = state.selected
            if (selected != null) {
                CostCard {
                    Text(selected.email, fontWeight = FontWeight.SemiBold)
                    Text("${selected.role} · ${appText(R.string.admin_users_balance)} ${creditAmount(selected.available)} (${creditAmount(selected.reserved)})", style = MaterialTheme.typography.bodySmall)
                    if (state.saved) Text(appText(R.string.admin_users_saved), color = QuietColors.blue)
                    OutlinedTextField(state.amount, { model.edit(amount = it) }, Modifier.fillMaxWidth(), enabled = state.canEdit, singleLine = true, label = { Text(appText(R.string.admin_users_amount)) }, supportingText = { Text(appText(R.string.admin_users_amount_help)) })
                    OutlinedTextField(state.reason, { model.edit(reason = it) }, Modifier.fillMaxWidth(), enabled = state.canEdit, label = { Text(appText(R.string.admin_users_reason)) })
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton({ model.select(null) }, enabled = state.canEdit) { Text(appText(R.string.admin_users_choose_other)) }
                        Button({ confirm = true }, enabled = state.canEdit && state.valid) { Text(appText(R.string.admin_users_grant)) }
                    }
                }
            }
            Text("${appText(R.string.admin_users_total)} ${state.total}", color = QuietColors.muted, style = MaterialTheme.typography.bodySmall)
            if (state.loaded && state.users.isEmpty()) Text(appText(R.string.admin_users_empty), color = QuietColors.muted)
            state.users.forEach { user ->
                CostCard {
                    Column(Modifier.fillMaxWidth().clickable(enabled = state.canEdit) { model.select(user) }) {
                        Text(user.email, fontWeight = if (user.id == selected?.id) FontWeight.SemiBold else FontWeight.Normal)
                        Text("${user.role} · ${appText(R.string.admin_users_balance)} ${creditAmount(user.available)} (${creditAmount(user.reserved)})", color = QuietColors.muted, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
            // Pages of 20 accounts.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton({ model.load(state.offset - 20) }, enabled = state.canEdit && state.offset > 0) { Text(appText(R.string.admin_users_previous)) }
                OutlinedButton({ model.load(state.offset + 20) }, enabled = state.canEdit && state.offset + 20 < state.total) { Text(appText(R.string.admin_users_next)) }
            }
        }
    }
    val selected = state.selected
    if (confirm && selected != null) AlertDialog(
        onDismissRequest = { if (!state.saving) confirm = false },
        title = { Text(appText(R.string.admin_users_confirm_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(selected.email)
                Text("${appText(R.string.admin_users_confirm_amount)}: ${grantMicrocredits(state.amount)?.let(::creditAmount).orEmpty()}")
                Text("${appText(R.string.admin_users_reason)}: ${state.reason.trim()}")
            }
        },
        confirmButton = { TextButton({ confirm = false; model.grant() }, enabled = state.valid && !state.busy) { Text(appText(R.string.admin_users_confirm)) } },
        dismissButton = { TextButton({ confirm = false }, enabled = !state.saving) { Text(appText(R.string.admin_users_cancel)) } },
    )
}
