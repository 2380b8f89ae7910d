/*
 * Renders the settings hub and its subpages, and keeps the values it shows in step with the stored
 * settings by counting changes to the "settings" preferences file. Each change bumps a revision
 * counter, and every value read from AppSettings is remembered against that counter, so it is read
 * again only after a change. A nullable page chooses between the top-level list and one subpage,
 * and a nullable sheet drives a modal bottom sheet that edits the speaking language, the writing
 * language or the dictionary. saveModelsLocally pushes the stored model IDs back into what a
 * loaded policy allows.
 */
package org.belvotro.app

import android.content.Context
import android.content.SharedPreferences
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The settings hub (tab 2): a list of pages (input, languages, history, app, advanced) hosting the
 * settings cards. Values are re-read whenever the "settings" preferences change. Admin rows show
 * only when model information is visible and the policy allows managing; the pages they open check
 * the same again.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun QuietSettingsScreen(
    preferences: AppSettings,
    model: ModelLabState,
    labIdle: Boolean,
    connecting: Boolean,
    connected: Boolean,
    update: UpdateState,
    enabled: Boolean,
    onBack: () -> Unit,
    onConnect: () -> Unit,
    onSaveModels: () -> Unit,
    onRefresh: () -> Unit,
    onInstall: () -> Unit,
    onInstallApprove: () -> Unit,
    onOpenPage: (String) -> Unit,
    onMicrophone: () -> Unit,
    onOpenHistory: () -> Unit,
    account: String,
    inputPage: String?,
    onOpenGuide: () -> Unit,
    onSetup: () -> Unit,
) {
    val context = LocalContext.current
    // Counts preference changes; its only job is to serve as the key that invalidates the
    // remembered values below.
    var revision by remember { mutableIntStateOf(0) }
    // Keyed on preferences, so a new AppSettings object swaps in a fresh listener, and onDispose
    // removes it so it does not outlive the screen.
    DisposableEffect(preferences) {
        val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> revision++ }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        onDispose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    // Each remember(revision) re-reads AppSettings only when the counter moves, not on every
    // recomposition.
    val locale = remember(revision) { preferences.locale }
    val translate = remember(revision) { preferences.translate }
    val writing = remember(revision) { preferences.writingLanguage }
    val history = remember(revision) { preferences.recordHistory }
    val inputAiEnabled = remember(revision) { preferences.inputAiCleanupEnabled }
    val floating = remember(revision) { preferences.floatingMicrophoneEnabled }
    // Held as its own float state so a control can move it locally; a preference change replaces
    // it with a fresh state read from bubblePercent.
    val percent = remember(revision) { mutableFloatStateOf(preferences.bubblePercent.toFloat()) }
    val voice = Session.state.collectAsState()
    // Saveable, so it survives configuration changes; when true, the microphone card below is
    // shown.
    val microphoneDetails = rememberSaveable { mutableStateOf(false) }
    // The home "change" button opens the input page directly.
    var page by rememberSaveable { mutableStateOf(if (inputPage == "input") SettingsPage.INPUT else null) }
    // The cards only ever set a sheet; the open flag tells whether one is showing.
    var openSheet by rememberSaveable { mutableStateOf<SettingsSheet?>(null) }
    // A non-null MutableState view over the nullable openSheet: reading with no sheet open gives
    // INPUT, and writing opens that sheet. It is built once and stays valid because it always
    // reaches the same saveable openSheet state.
    val sheet = remember {
        object : MutableState<SettingsSheet> {
            override var value: SettingsSheet
                get() = openSheet ?: SettingsSheet.INPUT
                set(value) { openSheet = value }
            /**
             * component1 and component2 let callers destructure it as (value, setter), like any
             * MutableState.
             */
            override fun component1() = value
            override fun component2(): (SettingsSheet) -> Unit = { value = it }
        }
    }
    // Whenever a policy arrives, stored model choices are forced back to the values it allows.
    LaunchedEffect(model.policy, model.catalogIdentity) { if (model.policy != null) onSaveModels() }
    // False whenever no policy is loaded, because null canManage is not true.
    val admin = modelInformationVisible(model, preferences) && model.policy?.canManage == true

    // Enabled only on a subpage, so back returns to the list; on the list itself, back falls
    // through to other handlers.
    BackHandler(enabled = page != null) { page = null }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // Copied to a local so the when below works on one stable value for this composition.
        val current = page
        if (current == null) {
            AppPageHeader(appText(R.string.ui_settings_7ea9), onBack)
            SettingsRow(appText(R.string.design_account_manage), account) { onOpenPage("account") }
            QuietCard {
                // Dividers go only between rows (index > 0), so five rows get four dividers.
                listOf(
                    SettingsPage.INPUT to R.string.design_input_settings,
                    SettingsPage.LANGUAGES to R.string.design_language_settings,
                    SettingsPage.HISTORY to R.string.ui_personalization_and_history_1b7d,
                    SettingsPage.APP to R.string.ui_account_and_app_9438,
                    SettingsPage.ADVANCED to R.string.ui_advanced_features,
                ).forEachIndexed { index, (target, title) ->
                    if (index > 0) SettingsDivider()
                    SettingsRow(appText(title), "") { page = target }
                }
            }
        } else {
            AppPageHeader(appText(R.string.ui_back_to_settings_e127)) { page = null }
            when (current) {
                SettingsPage.INPUT -> {
                    // The permission is checked on each recomposition, with no listener, so a new
                    // grant shows once the screen recomposes.
                    KeyboardSettingsCard(enabled, hasMicrophonePermission(context), onMicrophone)
                    QuietCard(Modifier.padding(horizontal = 16.dp)) {
                        FloatingMicrophoneContent(preferences, microphoneDetails)
                    }
                    if (microphoneDetails.value) {
                        // MicrophoneCardLambda returns a composable lambda, and the trailing ()
                        // invokes it on the spot.
                        MicrophoneCardLambda(false, enabled, preferences, translate, writing, floating, percent)()
                    }
                    WritingModeCard(preferences, enabled)
                    DictationModeCard(preferences, enabled, connected)
                    QuietCard(Modifier.padding(16.dp)) {
                        InputAiCleanupContent(inputAiEnabled, enabled, preferences, translate, voice)
                    }
                    QuietCard {
                        SettingsRow(appText(R.string.mic_usage), "") { onOpenPage("mic-guide") }
                        SettingsDivider()
                        SettingsRow(appText(R.string.mic_adjust_size), "") { onOpenPage("mic-size") }
                    }
                }
                SettingsPage.LANGUAGES ->
                    LanguageCardContent(locale, writing, enabled, sheet, translate, preferences, model, connected, onConnect)()
                SettingsPage.HISTORY -> {
                    // Same pattern: the returned lambda is invoked inside with.
                    with(PersonalCardLambda(enabled, sheet, history, preferences, preferences.saveTestRecordings, onOpenPage)) { invoke() }
                    // The history row is enabled only while labIdle is true.
                    QuietCard { SettingsRow(appText(R.string.ui_history_4b0c), "", labIdle) { onOpenHistory() } }
                }
                SettingsPage.APP -> {
                    AppLanguagePicker(enabled)
                    QuietCard {
                        SettingsRow(
                            appText(R.string.ui_check_for_updates_9b8d),
                            update.message.ifEmpty { appText(R.string.ui_version_88b8, BuildConfig.VERSION_NAME) },
                            enabled = update.stage !in listOf(UpdateStage.CHECKING, UpdateStage.DOWNLOADING),
                        ) { onRefresh() }
                        // Both stages share one label: READY calls onInstall, while PERMISSION
                        // calls onInstallApprove.
                        if (update.stage == UpdateStage.READY) TextButton(onInstall) { Text(appText(R.string.ui_update_now_c554)) }
                        if (update.stage == UpdateStage.PERMISSION) TextButton(onInstallApprove) { Text(appText(R.string.ui_update_now_c554)) }
                        SettingsDivider()
                        SettingsRow(appText(R.string.ui_about_09c3), "") { onOpenPage("about") }
                        SettingsDivider()
                        SettingsRow(appText(R.string.design_support_title), "") { onOpenPage("support") }
                    }
                }
                SettingsPage.ADVANCED -> {
                    QuietCard {
                        SettingsRow(appText(R.string.setup_title), "", enabled) { onSetup() }
                        SettingsDivider()
                        SettingsRow(appText(R.string.ui_accessibility_settings_0b5b), "") { onOpenGuide() }
                    }
                    if (admin) {
                        QuietCard {
                            SettingsRow(appText(R.string.policy_title), "", enabled) { onOpenPage("model-policy") }
                            SettingsDivider()
                            SettingsRow(appText(R.string.admin_users_title), "", enabled) { onOpenPage("admin-users") }
                            SettingsDivider()
                            SettingsRow(appText(R.string.insights_title), "", enabled) { onOpenPage("admin-costs") }
                        }
                        WritingProfileControls(preferences, model.models, enabled)
                    }
                }
            }
        }
    }

    // The sheet exists only while openSheet is non-null; dismissing it or pressing close sets it
    // back to null.
    openSheet?.let { open ->
        ModalBottomSheet(
            onDismissRequest = { openSheet = null },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            containerColor = Color.White,
        ) {
            Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                when (open) {
                    SettingsSheet.INPUT -> {
                        AppPageHeader(appText(R.string.design_speaking_language))
                        // Short stored codes are mapped to the region tags used by languageChoices
                        // so the current entry is marked, for example "ja" becomes "ja-JP"; any
                        // other value is passed through unchanged.
                        ChoiceList(languageChoices, when (locale) { "en" -> "en-US"; "ja" -> "ja-JP"; "ko" -> "ko-KR"; else -> locale }, enabled) {
                            // Picks are ignored while disabled; a saved pick closes the sheet.
                            if (!enabled) return@ChoiceList
                            preferences.locale = it
                            openSheet = null
                        }
                    }
                    SettingsSheet.WRITING -> {
                        AppPageHeader(appText(R.string.ui_writing_language_ee0b))
                        val choices = listOf("ko" to "한국어", "en" to "English", "ja" to "日本語", "original" to appText(R.string.ui_keep_original_language_f429))
                        // The marked entry is "original" while translation is off, otherwise the
                        // stored writing language; for example, translate=true with writing "en"
                        // marks English.
                        ChoiceList(choices, if (translate) writing else "original", enabled) {
                            if (!enabled) return@ChoiceList
                            // Choosing original only turns translation off and leaves
                            // writingLanguage stored, while any language both stores it and turns
                            // translation on.
                            if (it == "original") preferences.translate = false else {
                                preferences.writingLanguage = it
                                preferences.translate = true
                            }
                            openSheet = null
                        }
                    }
                    SettingsSheet.DICTIONARY -> {
                        AppPageHeader(appText(R.string.ui_frequently_used_names_a983))
                        // Seeded from the stored words joined one per line; because the sheet
                        // leaves composition when closed, reopening it seeds again.
                        var words by remember { mutableStateOf(preferences.words().joinToString("\n")) }
                        OutlinedTextField(
                            value = words,
                            onValueChange = { if (enabled) { words = it; preferences.setDictionary(it) } },
                            enabled = enabled,
                            modifier = Modifier.fillMaxWidth(),
                            minLines = 5,
                        )
                        Text(appText(R.string.ui_enter_one_name_or_term_per_line_changes_are_saved_im_a0e4), color = QuietColors.muted, fontSize = 12.sp)
                    }
                }
                TextButton(onClick = { openSheet = null }) { Text(appText(R.string.ui_close_b2eb), color = QuietColors.blue) }
            }
        }
    }
}

/**
 * Re-applies the loaded access policy to the locally stored model choices: any choice the policy
 * does not allow goes back to its group's default, and reasoning efforts are normalized.
 */
internal fun ModelLabViewModel.saveModelsLocally() {
    // With no policy loaded, nothing is changed.
    val policy = state.value.policy ?: return
    val settings = AppSettings(getApplication())
    // Each stored choice is resolved against its own policy group: dictation for sttModelId,
    // realtime for realtimeSttModel, input for modelId and rewrite for editModelId.
    settings.sttModelId = policy.resolve("dictation", settings.sttModelId)
    settings.realtimeSttModel = policy.resolve("realtime", settings.realtimeSttModel)
    settings.modelId = policy.resolve("input", settings.modelId)
    settings.editModelId = policy.resolve("rewrite", settings.editModelId)
    // Runs last, after all four model IDs have been written back.
    settings.normalizeReasoning(policy)
}
