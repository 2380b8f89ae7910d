/*
 * Draws the entry flow shown before the home screen, switching its body and its pinned bottom
 * actions on the EntryPage value: sign-in, policy consent, permission intro, status check and
 * retry. The screen reads AccountState and hands every action back through the callback
 * parameters, so the caller owns navigation and side effects. Local state is limited to three
 * consent checkboxes, which are mirrored into a PolicyDraft, and to which policy document is open.
 * While a document is open, the scroll body lists its sections from the policies JSON and the
 * bottom actions are hidden. Back, or the header's back action, closes the document.
 */
package org.belvotro.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * keepExisting and keyboardSetup are optional because their sections are drawn only when the
 * caller supplies them. Each button calls its lambda directly, so the caller decides what happens
 * next.
 */
@Composable
fun WelcomeScreen(
    page: EntryPage,
    state: AccountState,
    login: () -> Unit,
    retry: () -> Unit,
    logout: () -> Unit,
    consent: () -> Unit,
    finish: () -> Unit,
    microphoneGranted: Boolean,
    accessibilityGranted: Boolean,
    microphone: () -> Unit,
    accessibility: () -> Unit,
    deleteHelp: () -> Unit,
    keepExisting: (() -> Unit)? = null,
    keyboardSetup: (() -> Unit)? = null,
    keyboardEnabled: Boolean = false,
    notice: String? = null,
    onNotice: ((String) -> Unit)? = null,
) {
    val policies = state.policies
    val profile = state.profile
    // optString plus orEmpty turns a missing profile or policy set into an empty key. A blank
    // policyKey is enough to keep ready false.
    val profileKey = profile?.optString("id").orEmpty()
    val policyKey = policies?.optString("version").orEmpty()
    val context = LocalContext.current
    // The draft is rebuilt whenever the account id or the policy version changes, so saved
    // checkbox choices belong to one account and policy version.
    val draft = remember(profileKey, policyKey) { PolicyDraft(context, profileKey, policyKey) }
    // Each checkbox is remembered with the same keys as the draft, so a key change re-reads its
    // initial value from the new draft instead of carrying over the old tick.
    var terms by remember(profileKey, policyKey) { mutableStateOf(draft.checked("terms")) }
    var privacy by remember(profileKey, policyKey) { mutableStateOf(draft.checked("privacy")) }
    var age by remember(profileKey, policyKey) { mutableStateOf(draft.checked("age")) }
    // Policy document being viewed ("terms" or "privacy"), or null for the entry page itself.
    var selected by rememberSaveable(profileKey, policyKey) { mutableStateOf<String?>(null) }
    // Keying the scroll state by page and by the open document gives each a fresh state. Opening a
    // policy, or returning from one, therefore starts at the top.
    val scroll = key(page, selected) { rememberScrollState() }
    // A plain val copy of the delegated state lets the null checks below smart-cast it to String,
    // which optJSONArray needs.
    val active = selected
    // Back is intercepted only while a document is open. Otherwise it falls through to any handler
    // registered further up.
    BackHandler(enabled = active != null) { selected = null }
    // Example: with all three boxes ticked, a non-blank version, and neither busy nor loading,
    // ready is true. Unticking any one box makes it false, and that disables Continue.
    val ready = terms && privacy && age && policyKey.isNotBlank() && !state.busy && !state.loadingPolicies

    Column(
        Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .padding(horizontal = 24.dp),
    ) {
        // The top bar is either the language picker, which is locked while a request or policy
        // load runs, or a titled header whose back action closes the document.
        if (active == null) {
            AppLanguagePicker(
                enabled = !state.busy && !state.loadingPolicies,
            )
        } else {
            AppPageHeader(
                title = if (active == "terms") appText(R.string.ui_terms_of_service_dd70) else appText(R.string.ui_privacy_policy_c5a0),
                onBack = { selected = null },
            )
        }
        // weight(1f) gives the scrolling body all remaining height, so the bottom action column
        // stays pinned below it instead of scrolling away.
        Column(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(scroll)
                .padding(vertical = 24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            if (active != null) {
                // The links that open a document are disabled while policies is null. If policies
                // becomes null anyway, the body stays empty.
                policies?.let { item ->
                    Text(item.optString("notice"))
                    Text(appText(R.string.ui_version_88b8, item.optString("version")))
                    // The open key, "terms" or "privacy", names the JSON array to list. If that
                    // array is missing, only the notice and version appear.
                    val rows = item.optJSONArray(active)
                    if (rows != null) {
                        for (index in 0 until rows.length()) {
                            // Unlike the opt calls above, getJSONObject and getString throw
                            // JSONException if an entry is not an object or lacks "title" or
                            // "text".
                            val row = rows.getJSONObject(index)
                            Text(row.getString("title"), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                            Text(row.getString("text"))
                        }
                    }
                }
            } else {
                if (page == EntryPage.LOGIN) Spacer(Modifier.height(48.dp))
                FlowGlyph(Modifier.size(40.dp))
                when (page) {
                    EntryPage.LOGIN -> {
                        Spacer(Modifier.height(24.dp))
                        Text(appText(R.string.design_login_headline), fontSize = 30.sp, fontWeight = FontWeight.Bold, lineHeight = 40.sp)
                        Text(appText(R.string.design_login_body), color = QuietColors.muted, style = MaterialTheme.typography.bodyLarge)
                        Spacer(Modifier.height(16.dp))
                        Text(
                            appText(R.string.ui_use_the_same_google_button_to_sign_up_or_sign_in_sav_1c1a),
                            color = QuietColors.muted,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // The flag must be exactly true to count as available. A null authOptions
                        // or a missing flag shows this hint, matching the sign-in button's enabled
                        // rule below.
                        if (!state.busy && state.authOptions?.optBoolean("google_auth_available") != true) {
                            Text(
                                appText(R.string.ui_google_sign_in_is_being_prepared_please_check_again_c882),
                                color = QuietColors.muted,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        // Picking a link sets selected, which turns this screen into the document
                        // view on the next recomposition.
                        PolicyLinks(state) { selected = it }
                    }
                    EntryPage.CONSENT -> {
                        Text(appText(R.string.ui_before_you_start_3eee), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                        Text(profile?.optString("email").orEmpty())
                        TextButton(onClick = logout, enabled = !state.busy) { Text(appText(R.string.ui_use_another_account_9f0c)) }
                        Text(appText(R.string.ui_read_the_terms_and_privacy_policy_then_confirm_all_t_75a0))
                        policies?.let { Text(it.optString("notice"), style = MaterialTheme.typography.bodySmall) }
                        PolicyLinks(state) { selected = it }
                        // Each row updates the remembered value for immediate display and also
                        // passes it to draft.check. That draft is where the initial values are
                        // read back when the keys change.
                        ConsentRow(terms, { terms = it; draft.check("terms", it) }, appText(R.string.ui_required_i_agree_to_the_terms_of_service_a4e1), !state.busy)
                        ConsentRow(privacy, { privacy = it; draft.check("privacy", it) }, appText(R.string.ui_required_i_have_read_the_privacy_policy_3c4e), !state.busy)
                        ConsentRow(age, { age = it; draft.check("age", it) }, appText(R.string.ui_required_i_am_at_least_14_years_old_c751), !state.busy)
                        // The reason is chosen in a fixed order: a running request or policy load
                        // first, then missing policies, and otherwise the unticked boxes.
                        if (!ready) {
                            Text(
                                if (state.busy || state.loadingPolicies) {
                                    appText(R.string.ui_checking_policies_please_wait_2134)
                                } else if (policyKey.isBlank()) {
                                    appText(R.string.ui_policies_must_load_before_you_can_continue_please_re_41f2)
                                } else {
                                    appText(R.string.ui_confirm_all_three_items_to_continue_4b76)
                                },
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        TextButton(onClick = logout, enabled = !state.busy) { Text(appText(R.string.ui_cancel_and_sign_out_c061)) }
                        TextButton(onClick = deleteHelp, enabled = !state.busy) { Text(appText(R.string.ui_request_deletion_help_7762)) }
                    }
                    // The intro only reports permission status and offers shortcuts. Neither Done
                    // nor the later link checks whether the microphone or accessibility are
                    // granted.
                    EntryPage.INTRO -> {
                        Text(appText(R.string.design_input_ready), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                        // The keyboard block appears only when the caller passes keyboardSetup.
                        // keyboardEnabled then picks the status line.
                        if (keyboardSetup != null) {
                            WelcomeFeature(
                                title = appText(R.string.keyboard_belvotro),
                                body = appText(R.string.keyboard_activation_help),
                            )
                            Text(
                                text = appText(
                                    if (keyboardEnabled) R.string.keyboard_status_enabled
                                    else R.string.keyboard_status_disabled,
                                ),
                                color = QuietColors.muted,
                                style = MaterialTheme.typography.bodySmall,
                            )
                            OutlinedButton(
                                onClick = keyboardSetup,
                                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                                shape = RoundedCornerShape(12.dp),
                            ) { Text(appText(R.string.keyboard_open_settings)) }
                        }
                        WelcomeFeature(
                            appText(R.string.ui_microphone_8818),
                            appText(R.string.ui_needed_to_hear_your_voice_during_dictation_and_conve_f339),
                        )
                        // The button label switches to a settings check once the microphone is
                        // granted, but either way it calls microphone.
                        Text(if (microphoneGranted) appText(R.string.ui_microphone_allowed_5c9f) else appText(R.string.ui_microphone_setup_needed_e086))
                        OutlinedButton(
                            onClick = microphone,
                            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                            shape = RoundedCornerShape(12.dp),
                        ) { Text(if (microphoneGranted) appText(R.string.ui_check_microphone_settings_a764) else appText(R.string.ui_allow_microphone_fd8a)) }
                        WelcomeFeature(
                            appText(R.string.ui_accessibility_d811),
                            appText(R.string.ui_checks_the_text_field_and_cursor_in_other_apps_on_yo_eaf7),
                        )
                        Text(if (accessibilityGranted) appText(R.string.ui_accessibility_enabled_0cf7) else appText(R.string.ui_accessibility_setup_needed_b5d0))
                        OutlinedButton(
                            onClick = accessibility,
                            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                            shape = RoundedCornerShape(12.dp),
                        ) { Text(appText(R.string.ui_enable_accessibility_b665)) }
                        Text(appText(R.string.ui_enable_belvotro_under_accessibility_installed_apps_pe_1bbd))
                    }
                    EntryPage.CHECKING -> Text(appText(R.string.ui_checking_your_sign_in_status_6220), style = MaterialTheme.typography.headlineSmall)
                    EntryPage.RETRY -> {
                        Text(appText(R.string.ui_check_your_connection_cafd), style = MaterialTheme.typography.titleLarge)
                        Text(appText(R.string.ui_your_sign_in_details_are_kept_check_your_connection_0b90))
                    }
                    // These pages draw only the glyph here and get no bottom actions, because the
                    // bottom when falls to else.
                    EntryPage.HOME, EntryPage.GLOBAL_IME -> Unit
                }
                // The option to keep the existing connection is offered only on RETRY, and only
                // when the caller supplies keepExisting.
                if (page == EntryPage.RETRY && keepExisting != null) {
                    Text(appText(R.string.ui_keep_your_existing_personal_connection_or_switch_to_60cd))
                    OutlinedButton(
                        onClick = keepExisting,
                        enabled = !state.busy,
                        shape = RoundedCornerShape(12.dp),
                    ) { Text(appText(R.string.ui_keep_existing_connection_display_a0af)) }
                }
                // The progress bar shows on any page while a request runs, and always on CHECKING
                // even when not busy.
                if (state.busy || page == EntryPage.CHECKING) LinearProgressIndicator(Modifier.fillMaxWidth())
                state.error?.let { Text(it) }
                // Try again is offered only on the pages where a failed request can leave the user
                // waiting: LOGIN, CONSENT and RETRY.
                if (page in listOf(EntryPage.LOGIN, EntryPage.CONSENT, EntryPage.RETRY)) {
                    TextButton(onClick = retry, enabled = !state.busy) { Text(appText(R.string.ui_try_again_c4f6)) }
                }
            }
        }
        // Bottom actions are hidden while a policy document is open, so consent cannot be
        // submitted from the reading view.
        if (active == null) {
            Column(Modifier.fillMaxWidth().padding(vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                when (page) {
                    EntryPage.LOGIN -> GoogleLoginButton(
                        onClick = login,
                        enabled = !state.busy && state.authOptions?.optBoolean("google_auth_available") == true,
                    )
                    // Continue uses the same ready value as the hint above, so the hint explains
                    // exactly why the button is disabled.
                    EntryPage.CONSENT -> Button(
                        onClick = consent,
                        enabled = ready,
                        modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
                        shape = RoundedCornerShape(12.dp),
                    ) { Text(appText(R.string.ui_continue_d6ac)) }
                    // Done and the set-up-later link both call finish, so the caller cannot tell
                    // them apart.
                    EntryPage.INTRO -> {
                        Button(
                            onClick = finish,
                            modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
                            shape = RoundedCornerShape(12.dp),
                        ) { Text(appText(R.string.ui_done_5e32)) }
                        TextButton(onClick = finish, modifier = Modifier.fillMaxWidth()) {
                            Text(appText(R.string.ui_continue_set_this_up_later_ca8f))
                        }
                    }
                    else -> Unit
                }
            }
        }
    }
}

/**
 * A bold title above body text, with 4 dp between them. It is used for each capability described
 * on the intro page.
 */
@Composable
private fun WelcomeFeature(title: String, body: String) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        Text(body)
    }
}

/**
 * The keys passed to onPick must match both the JSON array names read in the document view and the
 * title check in the header. Both links stay disabled until policies have loaded.
 */
@Composable
private fun PolicyLinks(state: AccountState, onPick: (String) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(0.dp)) {
        TextButton(
            onClick = { onPick("terms") },
            enabled = state.policies != null,
            modifier = Modifier.heightIn(min = 48.dp),
        ) { Text(appText(R.string.ui_view_terms_8af1)) }
        TextButton(
            onClick = { onPick("privacy") },
            enabled = state.policies != null,
            modifier = Modifier.heightIn(min = 48.dp),
        ) { Text(appText(R.string.ui_view_privacy_policy_bed1)) }
    }
}

/**
 * The whole row is the toggle target with the Checkbox role. The Checkbox gets a null callback, so
 * a tap is handled once by the row, and accessibility services announce the row as a single
 * checkbox with the label.
 */
@Composable
private fun ConsentRow(checked: Boolean, onCheckedChange: (Boolean) -> Unit, label: String, enabled: Boolean) {
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 64.dp)
            .toggleable(checked, role = Role.Checkbox, enabled = enabled, onValueChange = onCheckedChange)
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(checked, null, enabled = enabled)
        Text(label, Modifier.weight(1f))
    }
}

/**
 * Same 56 dp minimum height and 12 dp corners as the other primary actions. The caller decides
 * when it is enabled.
 */
@Composable
private fun GoogleLoginButton(onClick: () -> Unit, enabled: Boolean) {
    OutlinedButton(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
        shape = RoundedCornerShape(12.dp),
    ) {
        // The mark has a null content description because the text label already names the action.
        Image(painterResource(R.drawable.google_g), null, Modifier.size(20.dp))
        Spacer(Modifier.width(12.dp))
        Text(appText(R.string.ui_continue_with_google_11ec))
    }
}
