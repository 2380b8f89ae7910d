package org.belvotro.app

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * The account page: profile, credits, plans with upgrade interest, invitation code, export, sign
 * out and deletion. Every action goes through AccountViewModel, which keeps its own busy, voice and
 * credential checks; deletion additionally needs "DELETE" typed and a Google re-authentication.
 */
@Composable
internal fun AccountPanel(
    state: AccountState,
    enabled: Boolean,
    account: AccountViewModel,
    onBack: () -> Unit,
    onExport: () -> Unit,
) {
    val context = LocalContext.current
    val idle = enabled && !state.busy
    // Typed values are dropped when the identity changes.
    var invite by rememberSaveable(state.revision) { mutableStateOf("") }
    var confirmation by rememberSaveable(state.revision) { mutableStateOf("") }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        AppPageHeader(appText(R.string.ui_account_and_plans_4281), onBack)
        if (state.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        state.error?.let { Text(it, color = QuietColors.muted) }
        TextButton(onClick = { account.load(); account.loadPlans() }, enabled = idle) {
            Text(appText(R.string.ui_refresh_account_and_usage_b888))
        }

        val profile = state.profile
        if (profile != null) {
            QuietCard(Modifier.padding(16.dp), Arrangement.spacedBy(8.dp)) {
                AppSectionTitle(appText(R.string.design_account))
                Text(
                    if (profile.optBoolean("personal")) appText(R.string.ui_existing_personal_connection_4c0d)
                    else if (profile.isNull("email")) "" else profile.optString("email"),
                    style = MaterialTheme.typography.titleMedium,
                )
                if (profile.optString("role") == "operator") Text(appText(R.string.ui_operator_account_6baa), color = QuietColors.muted)
                if (profile.has("plan") && !profile.isNull("plan")) {
                    Text("${appText(R.string.ui_current_plan_bfab)}: ${profile.optString("plan")}")
                }
                if (profile.optBoolean("personal")) {
                    Text(appText(R.string.ui_existing_personal_use_is_not_subject_to_plan_limits_9231), color = QuietColors.muted)
                }
                if (profile.optBoolean("consent_required") && state.policies != null) {
                    Text(appText(R.string.ui_review_and_accept_the_latest_policies_on_the_account_5a58), color = QuietColors.muted)
                    Button(onClick = account::acceptPolicies, enabled = idle) { Text(appText(R.string.ui_agree_and_continue_5a34)) }
                }
            }
            profile.optJSONObject("credits")?.let { credits ->
                QuietCard(Modifier.padding(16.dp)) { CreditAccount(credits) }
            }
        }

        // Plans: what the server lists, then one interest request per product; no payment is
        // taken, the server only records the interest.
        QuietCard(Modifier.padding(16.dp), Arrangement.spacedBy(8.dp)) {
            AppSectionTitle(appText(R.string.design_plans))
            state.plans?.optJSONArray("plans")?.let { plans ->
                for (index in 0 until plans.length()) {
                    val plan = plans.optJSONObject(index) ?: continue
                    Text(planLine(plan), style = MaterialTheme.typography.bodySmall)
                }
            }
            if (profile != null && !profile.optBoolean("personal")) {
                listOf(
                    "pro_monthly" to appText(R.string.ui_register_interest_in_pro_fba6),
                    "ultra_monthly" to "Ultra · ${appText(R.string.plans_monthly)}",
                    "ultra_annual" to "Ultra · ${appText(R.string.plans_annual)}",
                ).forEach { (product, label) ->
                    OutlinedButton(onClick = { account.requestUpgrade(product) }, enabled = idle, modifier = Modifier.fillMaxWidth()) {
                        Text(label)
                    }
                }
                OutlinedTextField(
                    value = invite,
                    onValueChange = { invite = it },
                    label = { Text(appText(R.string.plans_invite_optional)) },
                    singleLine = true,
                    enabled = idle,
                    modifier = Modifier.fillMaxWidth(),
                )
                TextButton(onClick = { account.registerInvite(invite) }, enabled = idle && invite.isNotBlank()) {
                    Text(appText(R.string.plans_invite_register))
                }
            }
        }

        if (profile != null) {
            QuietCard(Modifier.padding(16.dp), Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = onExport, enabled = idle, modifier = Modifier.fillMaxWidth()) {
                    Text(appText(R.string.ui_export_my_account_and_history_b847))
                }
                OutlinedButton(onClick = account::logout, enabled = idle, modifier = Modifier.fillMaxWidth()) {
                    Text(appText(R.string.ui_sign_out_78a4))
                }
            }
            if (!profile.optBoolean("personal")) {
                QuietCard(Modifier.padding(16.dp), Arrangement.spacedBy(8.dp)) {
                    AppSectionTitle(appText(R.string.ui_delete_account_65c5))
                    Text(appText(R.string.ui_deleting_your_account_removes_your_account_history_u_d4b6), color = QuietColors.muted)
                    OutlinedTextField(
                        value = confirmation,
                        onValueChange = { confirmation = it },
                        label = { Text(appText(R.string.ui_confirmation_enter_delete_a9cf)) },
                        singleLine = true,
                        enabled = idle,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Button(
                        onClick = { context.findActivity()?.let { account.deleteWithGoogle(it, confirmation) } },
                        enabled = idle && confirmation == "DELETE",
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text(appText(R.string.ui_confirm_with_google_and_delete_account_998b)) }
                }
            }
        }
    }
}

/** One plan entry as "name · monthly price · annual price", skipping absent fields. */
private fun planLine(plan: JSONObject): String = listOf(
    plan.optString("name", plan.optString("id")),
    plan.optString("monthly_price").takeIf { it.isNotBlank() && it != "null" }?.let { "${appText(R.string.plans_monthly_price)} $it" },
    plan.optString("annual_price").takeIf { it.isNotBlank() && it != "null" }?.let { "${appText(R.string.plans_annual_price)} $it" },
).filterNotNull().filter { it.isNotBlank() && it != "null" }.joinToString(" · ")

/** The Activity behind a Compose context, unwrapping context wrappers. */
private fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}
