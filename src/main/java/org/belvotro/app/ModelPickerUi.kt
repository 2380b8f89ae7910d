/*
 * Shows pickers for the standard and realtime speech-to-text models and for the input and rewrite
 * text models, each summarized in a row that opens a bottom sheet. The open sheet is tracked by a
 * single kind string: "stt", "realtime-stt", "input" or "rewrite". The model lists come from the
 * loaded catalog, and only when that catalog still matches the current connection, narrowed by the
 * policy's per-group allowed lists unless the role is "operator". Choices are written straight
 * into settings. The rows re-read those settings only when a change to the "settings" preferences
 * bumps a version counter. Every click handler checks idleness, the catalog and the policy again
 * at the moment of the click, so a stale list cannot write a model that is no longer offered.
 */
package org.belvotro.app

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Builds the identity key for a loaded catalog from the server, token, auth mode and account id.
 * Lists compare element by element, so a change in any one of the four fields makes a stored
 * catalog count as stale.
 */
fun modelConnection(settings: AppSettings): List<String> =
    listOf(settings.server, settings.token, settings.authMode, settings.accountId)

/**
 * Returns the catalog only when the identity stored with it equals the current connection and no
 * load is running. Otherwise it returns null, and callers show the connect or error text instead
 * of models from another server or account.
 */
fun ModelLabState.currentCatalog(settings: AppSettings): ModelLabCatalog? =
    catalog?.takeIf { catalogIdentity == modelConnection(settings) && !loadingModels }

/**
 * Filters speech models in two stages: first the policy group, then a fixed id list for the mode.
 * With a null policy or the "operator" role, the group stage is skipped.
 */
fun ModelLabCatalog.inputModels(realtime: Boolean, policy: ModelAccessPolicy? = null): List<SttModelChoice> =
    sttModels.filter { model ->
        if (policy != null && policy.role != "operator") {
            // A missing group or a missing allowed list falls back to an empty list. In that case
            // every model is rejected for a non-operator.
            val group = policy.groups?.get(if (realtime) "realtime" else "dictation")
            if (model.id !in (group?.allowed ?: emptyList())) return@filter false
        }
        // Realtime needs the realtime flag, one of three ids and a behavior of "streaming" or
        // "on_stop". Dictation needs the dictation flag and one of three other ids.
        // "gpt-transcribe" is in both sets, so it can appear in either mode.
        if (realtime) model.supportsRealtime && model.id in setOf("gpt-live-transcribe", "gpt-transcribe", "soniox-rt") &&
            model.realtimeBehavior in setOf("streaming", "on_stop") else
                model.supportsDictation && model.id in setOf("whisper", "gpt-transcribe", "soniox-async")
    }

/**
 * Drops blank parts, removes duplicates and capitalizes the first letter of each part. For
 * example, vendor "alpha" with provider "beta" gives "Alpha · Beta", while vendor "beta" with
 * provider "beta" gives just "Beta".
 */
private fun providerLabel(provider: String, vendor: String): String =
    listOf(vendor, provider).filter { it.isNotBlank() }.distinct()
        .joinToString(" \u00b7 ") { it.replaceFirstChar { c -> c.uppercaseChar() } }

/**
 * Any value other than "streaming", null included, is labelled as on-stop.
 */
private fun behaviorLabel(value: String?): String =
    appText(if (value == "streaming") R.string.model_picker_streaming else R.string.model_picker_on_stop)

@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
fun PreviewModelPickerRows(
    settings: AppSettings,
    lab: ModelLabState,
    enabled: Boolean,
    connected: Boolean,
    reloadModels: () -> Unit,
    onClose: (() -> Unit)? = null,
) {
    // Nothing is drawn unless model information is visible and the policy exists and allows
    // selecting.
    if (!modelInformationVisible(lab, settings)) return
    val policy = lab.policy
    if (policy == null || !policy.canSelect) return
    if (lab.policy?.credits != null)
        Text(
            appText(R.string.credits_combined_note),
            color = QuietColors.muted,
            style = MaterialTheme.typography.bodySmall,
        )
    val context = LocalContext.current
    // Bumped on every preference change so the remembered settings below are re-read.
    val prefsVersion = remember { mutableIntStateOf(0) }
    // Listens on the "settings" preferences file and re-registers whenever the settings object
    // changes. onDispose removes the old listener so no stale one keeps bumping the counter.
    DisposableEffect(settings) {
        val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
            prefsVersion.intValue += 1
        }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        onDispose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    // These reads are keyed on the counter, so they stay cached across recompositions and refresh
    // only after a preference change.
    val connection = remember(prefsVersion.intValue) { modelConnection(settings) }
    val sttId = remember(prefsVersion.intValue) { settings.sttModelId }
    val realtimeSttId = remember(prefsVersion.intValue) { settings.realtimeSttModel }
    val inputModelId = remember(prefsVersion.intValue) { settings.modelId }
    val editModelId = remember(prefsVersion.intValue) { settings.editModelId }
    // When disconnected, no catalog is used, so every row falls back to the missing-model label.
    val catalog = if (connected) lab.currentCatalog(settings) else null
    // Rewrite choices are limited to five fixed ids. Per-group policy filtering happens later, in
    // the sheet.
    val rewriteChoices = catalog?.rewriteModels.orEmpty().filter { it.id in setOf("luna", "haiku", "sonnet", "sol", "terra") }
    // Holds the open sheet's kind, with null meaning closed. rememberSaveable keeps it across
    // configuration changes.
    var sheet by rememberSaveable { mutableStateOf<String?>(null) }
    // Closes any open sheet when the connection, the policy revision, the role or the connected
    // flag changes, so a sheet never keeps offering choices from an outdated policy.
    LaunchedEffect(connection, lab.policy?.revision, lab.policy?.role, connected) { sheet = null }
    // false draws the standard speech row and true draws the realtime row.
    listOf(false, true).forEach { realtime ->
        val selected = if (realtime) realtimeSttId else sttId
        // choice is null when there is no catalog, the policy filters the stored id out, or the id
        // is not in the catalog. The row then shows missingModelLabel.
        val choice = catalog
            ?.inputModels(realtime, lab.policy)
            ?.firstOrNull { it.id == selected }
        AppRow(
            appText(if (realtime) R.string.model_picker_realtime_stt else R.string.model_picker_standard_stt),
            if (choice != null) {
                // The policy's credit rate for this group and model, or empty when there is no
                // policy.
                val cost = lab.policy?.let { it.creditRate(if (realtime) "realtime" else "dictation", choice.id) } ?: ""
                // Availability is read from the flag that matches the mode.
                val note = if (if (realtime) !choice.realtimeAvailable else !choice.available)
                    appText(R.string.model_lab_unavailable) else ""
                // Blank parts are dropped before joining with newlines. For example, a dictation
                // model with no rate and available shows only its name and provider line.
                listOf(
                    choice.name,
                    providerLabel(choice.provider, choice.vendor),
                    cost,
                    if (realtime) behaviorLabel(choice.realtimeBehavior) else "",
                    note,
                ).filter { it.isNotBlank() }.joinToString("\n")
            } else missingModelLabel(lab, selected),
            isIdle(enabled, lab),
        ) { sheet = if (realtime) "realtime-stt" else "stt" }
    }
    // The kinds "input" and "rewrite" serve as the row label switch, the policy group key and the
    // sheet value.
    listOf("input" to inputModelId, "rewrite" to editModelId).forEach { (kind, selected) ->
        val choice = rewriteChoices.firstOrNull { it.id == selected }
        AppRow(
            appText(if (kind == "input") R.string.policy_input else R.string.policy_edit),
            if (choice != null) {
                // Looks up the policy's reasoning rule for this kind and model and resolves the
                // stored effort against it. With no rule, no reasoning line is shown.
                val reasoning = lab.policy?.groups?.get(kind)?.reasoning?.get(choice.id)
                val effort = reasoning?.resolve(settings.reasoningEffort(kind, choice.id))
                val reasoningText =
                    if (effort == null) "" else appText(R.string.reasoning_effort) + ": " + reasoningLabel(effort)
                listOf(
                    choice.name,
                    providerLabel(choice.provider, choice.vendor),
                    reasoningText,
                    lab.policy?.let { it.creditRate(kind, choice.id) } ?: "",
                    if (choice.available) "" else appText(R.string.model_lab_unavailable),
                ).filter { it.isNotBlank() }.joinToString("\n")
            } else missingModelLabel(lab, selected),
            isIdle(enabled, lab),
        ) { sheet = kind }
    }
    // Below the rows, a progress bar shows while loading. With no usable catalog, it shows the
    // error or the connect hint with a refresh button.
    if (lab.loadingModels) LinearProgressIndicator(Modifier.fillMaxWidth())
    else if (catalog == null) Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(
            lab.catalogError ?: appText(R.string.model_picker_connect),
            Modifier.weight(1f),
            color = QuietColors.muted,
            fontSize = 12.sp,
        )
        TextButton(reloadModels, enabled = isIdle(enabled, lab)) { Text(appText(R.string.refresh)) }
    }
    // The caller's comparison page opens from here, only while the policy allows comparing.
    if (onClose != null && policy.canCompare) TextButton(onClose, enabled = isIdle(enabled, lab) && connected) { ModelPickerUiCompareText() }
    sheet?.let { kind ->
        val stt = kind !in setOf("input", "rewrite")
        val realtime = kind == "realtime-stt"
        // Only meaningful for the two rewrite kinds. Speech sheets use selectedStt instead.
        val selected = if (kind == "input") inputModelId else editModelId
        // The operator sees all five rewrite choices. Any other role sees only the ids in the
        // allowed list of the group named by kind.
        val rewriteGroups = rewriteChoices.filter { model ->
            lab.policy?.role == "operator" ||
                model.id in (lab.policy?.groups?.get(kind)?.allowed ?: emptyList())
        }
        // Applies the same group check on top of inputModels, so the list is empty whenever the
        // catalog is null.
        val models = catalog?.inputModels(realtime, lab.policy).orEmpty().filter { model ->
            lab.policy?.role == "operator" ||
                model.id in (lab.policy?.groups?.get(if (realtime) "realtime" else "dictation")?.allowed ?: emptyList())
        }
        val selectedStt = if (realtime) realtimeSttId else sttId
        // skipPartiallyExpanded opens the sheet straight to full height.
        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        ModalBottomSheet(
            onDismissRequest = { sheet = null },
            sheetState = sheetState,
            containerColor = Color.White,
        ) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // weight(1f) lets this inner column scroll while the Done button stays fixed below
                // it.
                Column(
                    Modifier
                        .weight(1f)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Text(
                        appText(
                            when {
                                realtime -> R.string.model_picker_realtime_stt
                                stt -> R.string.model_picker_standard_stt
                                kind == "input" -> R.string.policy_input
                                else -> R.string.policy_edit
                            },
                        ),
                        fontSize = 20.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    if (stt) Text(
                        appText(if (realtime) R.string.model_picker_realtime_help else R.string.model_lab_default_help),
                        color = QuietColors.muted,
                        fontSize = 12.sp,
                    )
                    // Shows a notice under the same conditions that make isIdle false, since every
                    // option is disabled then.
                    if (!enabled || lab.audioBusy || lab.comparing || lab.voting || Session.activeId != null ||
                        ConversationSession.isActive() || GoogleLoginSession.isActive() ||
                        ModelLabAudioSession.isActive()
                    ) Text(
                        appText(R.string.ui_settings_can_be_changed_when_the_current_task_finish_013b),
                        color = QuietColors.muted,
                        fontSize = 12.sp,
                    )
                    if (lab.loadingModels) LinearProgressIndicator(Modifier.fillMaxWidth())
                    Column(Modifier.selectableGroup()) {
                        // Speech sheets list the filtered speech models. Rewrite sheets list the
                        // policy-filtered rewrite choices.
                        if (stt) models.forEach { model ->
                            val modelAvailable = if (realtime) model.realtimeAvailable else model.available
                            // An option is enabled only when the picker is idle, the model is
                            // available in this mode and a catalog is present.
                            val itemEnabled = isIdle(enabled, lab) && modelAvailable && catalog != null
                            // Joins the behavior label (realtime only) and the rate with a middle
                            // dot. When both are absent the joined string is empty, takeIf turns
                            // it into null, and no detail line is drawn.
                            val details = listOfNotNull(
                                if (realtime) behaviorLabel(model.realtimeBehavior) else null,
                                lab.policy?.let { it.creditRate(if (realtime) "realtime" else "dictation", model.id) },
                            ).joinToString(" \u00b7 ").takeIf(String::isNotBlank)
                            val unavailable =
                                if (modelAvailable) null else appText(R.string.model_lab_unavailable)
                            ModelPickerOption(
                                model.name,
                                providerLabel(model.provider, model.vendor),
                                model.model,
                                model.id == selectedStt,
                                itemEnabled,
                                details,
                                unavailable,
                            ) {
                                // Before saving, checks again that the picker is idle, the catalog
                                // still matches the connection, and the model is still offered and
                                // available. If any check fails, the tap is ignored.
                                if (!isIdle(enabled, lab)) return@ModelPickerOption
                                val current = lab.currentCatalog(settings) ?: return@ModelPickerOption
                                val currentModel = current
                                    .inputModels(realtime, lab.policy)
                                    .firstOrNull {
                                        it.id == model.id && (if (realtime) it.realtimeAvailable else it.available)
                                    } ?: return@ModelPickerOption
                                // The row values are re-read only after a preference change bumps
                                // prefsVersion.
                                if (realtime) settings.realtimeSttModel = model.id else settings.sttModelId = model.id
                                // Closes the sheet after a speech pick. Rewrite picks keep the
                                // sheet open so the reasoning picker can appear under the new
                                // selection.
                                sheet = null
                            }
                        } else rewriteGroups.forEach { model ->
                            val rewriteAvailable = model.available
                            val itemEnabled = isIdle(enabled, lab) && rewriteAvailable && catalog != null
                            val cost = lab.policy?.let { it.creditRate(kind, model.id) }
                            val unavailable =
                                if (rewriteAvailable) null else appText(R.string.model_lab_unavailable)
                            ModelPickerOption(
                                model.name,
                                providerLabel(model.provider, model.vendor),
                                model.model,
                                model.id == selected,
                                itemEnabled,
                                cost,
                                unavailable,
                            ) {
                                // Same click-time checks as for speech, plus the group allowance
                                // and availability of the rewrite model in the current catalog.
                                if (!isIdle(enabled, lab)) return@ModelPickerOption
                                val current = lab.currentCatalog(settings) ?: return@ModelPickerOption
                                val currentModel = current
                                    .rewriteModels
                                    ?.firstOrNull {
                                        it.id == model.id &&
                                            (
                                                lab.policy?.role == "operator" ||
                                                    it.id in (lab.policy?.groups?.get(kind)?.allowed ?: emptyList())
                                                ) && it.available
                                    } ?: return@ModelPickerOption
                                // After storing the model, resolves the stored effort against the
                                // new model's reasoning rule and saves the result. With no rule,
                                // null is passed.
                                if (kind == "input") settings.modelId = model.id else settings.editModelId = model.id
                                val rule = lab.policy?.groups?.get(kind)?.reasoning?.get(currentModel.id)
                                settings.setReasoningEffort(kind, currentModel.id, rule?.resolve(settings.reasoningEffort(kind, currentModel.id)))
                            }
                            // The reasoning picker appears only under the selected model. It is
                            // keyed by kind and model id, so its state resets when the selection
                            // moves.
                            if (model.id == selected) {
                                key(kind, model.id) {
                                    lab.policy?.groups?.get(kind)?.reasoning?.get(model.id)?.let { rule ->
                                ReasoningPicker(
                                    appText(R.string.reasoning_effort),
                                    rule.allowed,
                                    rule.resolve(settings.reasoningEffort(kind, model.id)),
                                    isIdle(enabled, lab) && model.available && catalog != null,
                                ) { effort ->
                                    val currentRule = lab.policy?.groups?.get(kind)?.reasoning?.get(model.id)
                                    // Checks everything again at click time: idle and connected, a
                                    // policy that still allows selecting, the model still
                                    // available in the current catalog, and the model still
                                    // allowed for non-operators.
                                    if (!isIdle(enabled, lab) || !connected) return@ReasoningPicker
                                    val currentPolicy = lab.policy ?: return@ReasoningPicker
                                    if (!currentPolicy.canSelect) return@ReasoningPicker
                                    val current = lab.currentCatalog(settings)
                                    val currentModel = current?.rewriteModels
                                        ?.firstOrNull { it.id == model.id && it.available } ?: return@ReasoningPicker
                                    if (currentPolicy.role != "operator" &&
                                        model.id !in (currentPolicy.groups?.get(kind)?.allowed ?: emptyList())
                                    ) return@ReasoningPicker
                                    // Saves the effort only if the rule read at click time still
                                    // allows it. Otherwise the tap is ignored.
                                    if (effort in (currentRule?.allowed ?: emptyList())) settings.setReasoningEffort(kind, model.id, effort)
                                }
                                    }
                                }
                            }
                        }
                    }
                    // Without a catalog this shows the error or connect hint. Otherwise it shows
                    // the unavailable text when the sheet's list is empty.
                    if (catalog == null) Text(
                        lab.catalogError ?: appText(R.string.model_picker_connect),
                        color = QuietColors.muted,
                        fontSize = 12.sp,
                    ) else if ((stt && models.isEmpty()) || (!stt && rewriteGroups.isEmpty())) Text(
                        appText(R.string.model_lab_unavailable),
                        color = QuietColors.muted,
                        fontSize = 12.sp,
                    )
                    // Disabled while a load is running, so repeated taps cannot start overlapping
                    // loads.
                    TextButton(
                        reloadModels,
                        enabled = isIdle(enabled, lab) && !lab.loadingModels,
                    ) { Text(appText(R.string.refresh)) }
                }
                // Placed outside the scrolling column so the Done button stays reachable with long
                // lists.
                TextButton(
                    { sheet = null },
                    Modifier
                        .align(Alignment.End)
                        .heightIn(min = 48.dp)
                        .padding(bottom = 8.dp),
                ) { Text(appText(R.string.ui_done_2839)) }
            }
        }
    }
}

/**
 * True only when the caller enables the picker, no session, conversation, login or model-lab audio
 * session is active, and the lab is not busy with audio, comparing or voting. Rows, options,
 * refresh and all click handlers are gated by it.
 */
private fun isIdle(enabled: Boolean, lab: ModelLabState): Boolean = enabled && Session.activeId == null &&
    !ConversationSession.isActive() && !GoogleLoginSession.isActive() && !ModelLabAudioSession.isActive() &&
    !lab.audioBusy && !lab.comparing && !lab.voting

/**
 * Builds a fallback label for a selected id that the catalog does not supply: a fixed display name
 * for known ids, or the raw id otherwise, then a second line that says either loading or check
 * models. For example, "haiku" while loading gives "Haiku" followed by the loading text.
 */
private fun missingModelLabel(lab: ModelLabState, id: String): String =
    listOf(
        when (id) {
            "whisper" -> "Whisper Turbo"
            "gpt-transcribe" -> "GPT Transcribe"
            "soniox-async" -> "Soniox Async"
            "gpt-live-transcribe" -> "GPT Live"
            "soniox-rt" -> "Soniox RT"
            "luna" -> "Luna"
            "haiku" -> "Haiku"
            "sonnet" -> "Sonnet"
            "sol" -> "Sol"
            "terra" -> "Terra"
            else -> id
        },
        appText(if (lab.loadingModels) R.string.model_picker_loading else R.string.ui_check_models_e0eb),
    ).joinToString("\n")

/**
 * Makes the whole row one selectable radio item. The RadioButton gets a null onClick, so only the
 * row handles taps and accessibility announces a single control.
 */
@Composable
private fun ModelPickerOption(
    title: String,
    subtitle: String,
    model: String,
    selected: Boolean,
    enabled: Boolean,
    detail: String? = null,
    unavailable: String? = null,
    onClick: () -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .selectable(selected, enabled, Role.RadioButton, onClick),
    ) {
        RadioButton(selected, null, enabled = enabled)
        Column(Modifier.weight(1f).padding(vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // The title is muted when the option is disabled.
            Text(
                title,
                color = if (enabled) QuietColors.ink else QuietColors.muted,
            )
            Text(
                subtitle,
                color = QuietColors.muted,
                fontSize = 12.sp,
            )
            detail?.let {
                Text(
                    it,
                    color = QuietColors.muted,
                    fontSize = 12.sp,
                )
            }
            // The catalog's model string is shown only under the selected option.
            if (selected) Text(
                appText(R.string.model_lab_model, model),
                color = QuietColors.muted,
                fontSize = 11.sp,
            )
            // The unavailable text appears only when the caller passes one, which happens for
            // models whose availability flag is false.
            unavailable?.let {
                Text(
                    it,
                    color = QuietColors.muted,
                    fontSize = 12.sp,
                )
            }
        }
    }
}
