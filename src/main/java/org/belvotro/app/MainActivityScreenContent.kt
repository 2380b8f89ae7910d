/*
 * Picks the one screen the main activity shows and connects that screen's callbacks to shared
 * Compose state and to the activity's models. invoke checks appPage first, then policyPage, then
 * supportPage, then the tab index, so an open sub-page always hides the tabs beneath it. Most
 * sub-pages close through closeAppPage, which gets the same rewrite and voice-test state each
 * time. The writing page and the voice test start coroutines or the recording service and keep
 * generation counters and request ids, so a later tap or render can tell whether a result still
 * belongs to the current attempt.
 */
package org.belvotro.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Implements a composable function type, so an instance can be called wherever a composable lambda
 * is expected. The plain Boolean fields (labIdle, voiceActive, canChangeConnection) are fixed for
 * the life of the instance, while the State and MutableState fields are read again on every invoke
 * and written by the callbacks below.
 */
internal class MainActivityScreenContent(
    private val settings: AppSettings, private val labIdle: Boolean, private val appPage: MutableState<String?>, private val voiceTestRequestId: MutableState<String?>, private val activity: MainActivity, private val voiceTestGeneration: MutableLongState, private val voiceActive: Boolean, private val sample: MutableState<String>, private val rewritten: MutableState<VoiceResult?>, private val rewriteError: MutableState<String?>, private val scope: CoroutineScope, private val policyPage: MutableState<String?>, private val supportPage: MutableState<Boolean>, private val tab: MutableIntState, private val comparisonPage: MutableState<Boolean>, private val accountPage: MutableState<Boolean>, private val lab: State<ModelLabState>, private val comparisonBackTab: MutableIntState, private val update: State<UpdateState>, private val canChangeConnection: Boolean, private val microphoneGuide: MutableState<Boolean>, private val onboarding: KeyboardOnboarding, private val inputSettingsPage: MutableState<String?>,
    private val conversationActive: State<Boolean>,
    private val rewriteGeneration: MutableIntState,
    private val rewriteJob: MutableState<Job?>,
    private val busy: MutableState<Boolean>,
    private val recordingsState: State<RecordingLibraryState>,
    private val accountState: State<AccountState>,
    private val connected: MutableState<Boolean>,
    private val connecting: MutableState<Boolean>,
    private val status: MutableState<String>,
    private val voiceState: State<VoiceState>,
    private val modelPolicyState: State<ModelPolicyState>,
    private val adminUsersState: State<AdminUsersState>,
    private val adminCostsState: State<AdminCostsState>,
    private val supportState: State<SupportState>,
    private val settingsNavigationRevision: MutableIntState,
    private val confirmPublicSwitch: MutableState<Boolean>,
    private val about: MutableState<Boolean>,
    private val onboardingRevision: MutableIntState,
    ) : @Composable () -> Unit {
    /** The writing page and the comparison page share one text; changing it drops the result made from the old one. */
    private fun editSample(value: String) {
        sample.value = value
        // Clearing the error along with the result keeps the page from showing a failure message
        // about text that has since been edited.
        rewritten.value = null
        rewriteError.value = null
    }

    @Composable
    override fun invoke() {
        // Page keys are plain strings. A key with no matching branch, such as an admin page the
        // user may not manage, falls through to the policy, support and tab checks below.
        if (appPage.value == "mic-size") {
            MicrophoneSizeScreen(
                settings = settings,
                canChange = labIdle && !conversationActive.value,
                back = {
                    closeAppPage(
                        activity = activity,
                        rewriteGeneration = rewriteGeneration,
                        rewriteJob = rewriteJob,
                        busy = busy,
                        appPage = appPage,
                        voiceTestRequestId = voiceTestRequestId,
                        voiceTestGeneration = voiceTestGeneration,
                    )
                },
            )
        } else if (appPage.value == "recordings") {
            // Each recordings callback goes straight to the activity's recordings model.
            // recordingActive uses voiceActive as it was when this instance was built.
            RecordingLibraryScreen(
                settings = settings,
                state = recordingsState.value,
                select = activity.recordings::select,
                selectAll = activity.recordings::selectAll,
                play = activity.recordings::play,
                stopPlayback = activity.recordings::stopPlayback,
                send = activity.recordings::sendRecordings,
                delete = activity.recordings::deleteSelected,
                refresh = activity.recordings::refresh,
                cancel = activity.recordings::cancel,
                back = {
                    closeAppPage(
                        activity = activity,
                        rewriteGeneration = rewriteGeneration,
                        rewriteJob = rewriteJob,
                        busy = busy,
                        appPage = appPage,
                        voiceTestRequestId = voiceTestRequestId,
                        voiceTestGeneration = voiceTestGeneration,
                    )
                },
                recordingActive = voiceActive,
            )
        } else if (appPage.value == "write") {
            // Writing is enabled only while connected, not reconnecting, and while no account
            // task, comparison, vote, recording or conversation is running.
            WritingScreen(
                settings = settings,
                sample = sample.value,
                edit = ::editSample,
                result = rewritten.value,
                error = rewriteError.value,
                busy = busy.value,
                enabled = connected.value &&
                    !connecting.value &&
                    !accountState.value.busy &&
                    !lab.value.comparing &&
                    !lab.value.voting &&
                    !voiceActive &&
                    !ConversationSession.isActive(),
                connected = connected.value,
                checkingConnection = connecting.value,
                policy = lab.value.policy,
                back = {
                    closeAppPage(
                        activity = activity,
                        rewriteGeneration = rewriteGeneration,
                        rewriteJob = rewriteJob,
                        busy = busy,
                        appPage = appPage,
                        voiceTestRequestId = voiceTestRequestId,
                        voiceTestGeneration = voiceTestGeneration,
                    )
                },
                retry = { scope.launch { connectSession(settings, activity, connecting, connected, status) } },
                cancel = {
                    rewriteGeneration.intValue += 1
                    rewriteJob.value?.cancel()
                    rewriteJob.value = null
                    busy.value = false
                },
                apply = {
                    if (!busy.value && sample.value.isNotBlank() && labIdle && connected.value &&
                        !connecting.value && !ConversationSession.isActive()
                    ) {
                        // busy is set before any other step, so a second tap fails the !busy.value
                        // check in the guard and starts no second request.
                        busy.value = true
                        rewriteError.value = null
                        // cancel above also raises this counter. If attempt 4 is captured and the
                        // user then cancels, the live counter becomes 5, so the captured number no
                        // longer equals rewriteGeneration.intValue.
                        rewriteGeneration.intValue += 1
                        val rewriteAttempt = rewriteGeneration.intValue
                        // Records the server, token, auth mode and account id at submit time and
                        // passes them next to the live settings object, so the request has both
                        // the values it was sent with and the current ones.
                        val requestSettings = listOf(
                            settings.server,
                            settings.token,
                            settings.authMode,
                            settings.accountId,
                        )
                        // Captured now so that edits made while the request runs do not change the
                        // text that was submitted.
                        val submittedSample = sample.value
                        // The job is kept so that cancel can stop it and set it back to null.
                        rewriteJob.value = scope.launch {
                            rewriteRequest(
                                settings, submittedSample, rewriteAttempt, requestSettings,
                                rewriteGeneration, rewritten, rewriteError, busy, rewriteJob,
                            )
                        }
                    }
                },
            )
        } else if (appPage.value == "voice") {
            // A voice test belongs to this page only while the session's active id equals the
            // stored request id and the app, not another owner, holds the session.
            val requestId = voiceTestRequestId.value
            val activeVoiceTest = requestId != null && Session.activeId == requestId && Session.owner == RecordingOwner.APP
            // True when any other recording holds the session. The start button is then disabled,
            // so the two cannot run at once.
            val recordingElsewhere = Session.activeId != null && !activeVoiceTest
            // Shows the hint instead of live state unless the app owns the session and its
            // generation matches the one stored at start. For example, the request id may still be
            // set, but if Session.generation has moved from 7 to 8 because of a newer session, the
            // hint appears.
            val displayedVoice = if (
                requestId == null ||
                Session.owner != RecordingOwner.APP ||
                Session.generation != voiceTestGeneration.longValue
            ) VoiceState(message = appText(R.string.design_voice_hint)) else voiceState.value
            // The action, cancel and canFinalize callbacks compute ownership again when they run
            // instead of using the values computed during composition, so they act on the session
            // as it is at tap time.
            VoiceTestScreen(
                state = displayedVoice,
                settings = settings,
                enabled = !recordingElsewhere &&
                        connected.value &&
                        !connecting.value &&
                        !busy.value &&
                        !accountState.value.busy &&
                        !ConversationSession.isActive(),
                continuous = labIdle,
                back = {
                    closeAppPage(
                        activity = activity,
                        rewriteGeneration = rewriteGeneration,
                        rewriteJob = rewriteJob,
                        busy = busy,
                        appPage = appPage,
                        voiceTestRequestId = voiceTestRequestId,
                        voiceTestGeneration = voiceTestGeneration,
                    )
                },
                action = {
                    val activeVoiceTest = voiceTestRequestId.value != null &&
                        Session.activeId == voiceTestRequestId.value &&
                        Session.owner == RecordingOwner.APP
                    if (activeVoiceTest && Session.state.value.stage == Stage.RECORDING) {
                        // A second tap while this test is recording sends STOP with its request
                        // id.
                        activity.startService(
                            Intent(activity, RecordingService::class.java).setAction("STOP")
                                .putExtra("requestId", voiceTestRequestId.value)
                        )
                    } else if (activeVoiceTest && Session.state.value.stage == Stage.PROCESSING) {
                        // While processing, the tap cancels instead: the local session is
                        // cancelled first, then CANCEL goes to the service with the id read
                        // beforehand.
                        val cancelledVoiceTest = voiceTestRequestId.value
                        Session.cancel()
                        activity.startService(
                            Intent(activity, RecordingService::class.java).setAction("CANCEL")
                                .putExtra("requestId", cancelledVoiceTest)
                        )
                    } else if (Session.activeId != null) {
                        // Some other recording holds the session, so the tap does nothing.
                        Unit
                    } else if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) !=
                        PackageManager.PERMISSION_GRANTED
                    ) {
                        // Without the record-audio permission, the tap opens microphone setup and
                        // starts no session.
                        activity.configureMicrophone()
                    } else {
                        // Stores the new id and the session generation, which the ownership and
                        // display checks above compare against, and only then starts the
                        // foreground recording service.
                        val requestId = Session.begin(settings)
                        voiceTestRequestId.value = requestId
                        voiceTestGeneration.longValue = Session.generation
                        activity.startForegroundService(
                            Intent(activity, RecordingService::class.java).putExtra("requestId", requestId)
                        )
                    }
                },
                cancel = {
                    if (voiceTestRequestId.value != null &&
                        Session.activeId == voiceTestRequestId.value &&
                        Session.owner == RecordingOwner.APP
                    ) {
                        // Cancels only a session this page owns. A recording started elsewhere is
                        // left alone.
                        val cancelledVoiceTest = voiceTestRequestId.value
                        Session.cancel()
                        activity.startService(
                            Intent(activity, RecordingService::class.java).setAction("CANCEL")
                                .putExtra("requestId", cancelledVoiceTest)
                        )
                    }
                },
                realtimeAllowed = activeVoiceTest,
                canFinalize = {
                    voiceTestRequestId.value != null &&
                        Session.activeId == voiceTestRequestId.value &&
                        Session.owner == RecordingOwner.APP
                },
            )
        } else if (
            appPage.value == "model-policy" &&
            modelInformationVisible(lab.value, settings) &&
            lab.value.policy?.canManage == true
        ) {
            // Like the two admin pages below, this page opens only when model information is
            // visible and the policy allows managing.
            ModelPolicyScreen(
                state = modelPolicyState.value,
                audience = activity.modelPolicy::audience,
                edit = activity.modelPolicy::edit,
                reset = activity.modelPolicy::resetDraft,
                load = activity.modelPolicy::load,
                save = activity.modelPolicy::save,
                onBack = {
                    closeAppPage(
                        activity = activity,
                        rewriteGeneration = rewriteGeneration,
                        rewriteJob = rewriteJob,
                        busy = busy,
                        appPage = appPage,
                        voiceTestRequestId = voiceTestRequestId,
                        voiceTestGeneration = voiceTestGeneration,
                    )
                },
            )
        } else if (
            appPage.value == "admin-users" &&
            modelInformationVisible(lab.value, settings) &&
            lab.value.policy?.canManage == true
        ) {
            // The users model is passed as a whole, not as separate method references.
            AdminUsersScreen(
                state = adminUsersState.value,
                model = activity.adminUsers,
                onBack = {
                    closeAppPage(
                        activity = activity,
                        rewriteGeneration = rewriteGeneration,
                        rewriteJob = rewriteJob,
                        busy = busy,
                        appPage = appPage,
                        voiceTestRequestId = voiceTestRequestId,
                        voiceTestGeneration = voiceTestGeneration,
                    )
                },
            )
        } else if (
            appPage.value == "admin-costs" &&
            modelInformationVisible(lab.value, settings) &&
            lab.value.policy?.canManage == true
        ) {
            // Opening a user from the costs page sets the users filter to that id with "all",
            // loads, then switches page. The filter is set before load is called.
            AdminCostsScreen(
                state = adminCostsState.value,
                model = activity.adminCosts,
                onBack = {
                    closeAppPage(
                        activity = activity,
                        rewriteGeneration = rewriteGeneration,
                        rewriteJob = rewriteJob,
                        busy = busy,
                        appPage = appPage,
                        voiceTestRequestId = voiceTestRequestId,
                        voiceTestGeneration = voiceTestGeneration,
                    )
                },
                onOpenUser = { userId ->
                    activity.adminUsers.filter(userId, "all")
                    activity.adminUsers.load()
                    appPage.value = "admin-users"
                },
            )
        } else if (policyPage.value != null) {
            // The condition above has just checked that policyPage is non-null. Closing sets it
            // back to null, which shows whatever the next branch picks.
            PolicyScreen(
                policyPage.value!!,
                accountState.value, activity.account::load
            ) { policyPage.value = null }
        } else if (supportPage.value) {
            // Back only clears the support flag and does not go through closeAppPage.
            SupportScreen(
                state = supportState.value,
                deviceInfo = activity.support.deviceInfo,
                canViewInbox = canViewSupportInbox(accountState.value.profile),
                onEdit = { category, message -> activity.support.edit(category, message) },
                onSubmit = activity.support::submit,
                onLoadInbox = activity.support::load,
                onFilter = activity.support::filter,
                onBack = { supportPage.value = false },
                onSelect = activity.support::reviewed,
            )
        } else if (tab.intValue == 2 && !accountPage.value && (!comparisonPage.value || !modelInformationVisible(lab.value, settings))) {
            // Settings show on tab 2 unless the account page is open or a comparison can be shown.
            // Raising settingsNavigationRevision makes a new key, which throws away remembered
            // state inside and runs the LaunchedEffect below again.
            key(settingsNavigationRevision.intValue) {
                val profile: JSONObject? = accountState.value.profile
                // Personal connections show a fixed label, otherwise the signed-in e-mail
                val accountLabel = profile?.let {
                    // isNull is checked first because optString on a JSON null returns the text
                    // "null" rather than an empty label.
                    if (it.optBoolean("personal")) appText(R.string.ui_existing_personal_connection_4c0d)
                    else if (it.isNull("email")) ""
                    else it.optString("email")
                } ?: ""
                // Settings are disabled while the lab is busy or the voice stage is starting,
                // recording, processing or inserting. The page "account" opens through
                // OpenAccountAction, and every other page goes to openPage. onSetup reopens
                // onboarding, hides the microphone guide and raises onboardingRevision.
                QuietSettingsScreen(
                preferences = settings,
                model = lab.value,
                labIdle = labIdle,
                connecting = connecting.value,
                connected = connected.value,
                update = update.value,
                enabled = labIdle && !listOf(
                    Stage.STARTING, Stage.RECORDING, Stage.PROCESSING, Stage.INSERTING,
                ).contains(voiceState.value.stage),
                onBack = {
                    tab.intValue = 0
                },
                onConnect = { scope.launch { connectSession(settings, activity, connecting, connected, status) } },
                onSaveModels = activity.modelLab::saveModelsLocally,
                onRefresh = {
                    when (update.value.stage) {
                        // One refresh button follows the update stage: AVAILABLE downloads; READY,
                        // PERMISSION and INSTALLER retry the install; any other stage, such as
                        // none found yet, runs a fresh check.
                        UpdateStage.AVAILABLE -> activity.updater.download()
                        UpdateStage.READY, UpdateStage.PERMISSION, UpdateStage.INSTALLER ->
                            activity.updater.retryInstall()
                        else -> activity.updater.check()
                    }
                },
                onInstall = activity::installDownloadedUpdate,
                onInstallApprove = activity::installDownloadedUpdate,
                onOpenPage = { page ->
                    if (page == "account") OpenAccountAction(appPage, tab, comparisonPage, accountPage)() else openPage(
                        activity, canChangeConnection, settings, policyPage, confirmPublicSwitch,
                        microphoneGuide, appPage, about, lab, supportPage, page,
                    )
                },
                onMicrophone = activity::configureMicrophone,
                onOpenHistory = {
                    appPage.value = "voice"
                },
                account = accountLabel,
                inputPage = inputSettingsPage.value,
                onOpenGuide = { activity.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)) },
                onSetup = {
                    onboarding.reopen()
                    microphoneGuide.value = false
                    onboardingRevision.intValue += 1
                },
            )
                // Home's request to open the input page is used once; the screen keeps the page it shows.
                LaunchedEffect(Unit) { inputSettingsPage.value = null }
            }
        } else if (tab.intValue == 0) {
            // onInputSettings sets inputSettingsPage to "input" and switches to tab 2, where
            // settings read it once and clear it. Conversation opens only when connected and idle
            // and while no update is checking, downloading or installing.
            CompactHomeScreen(
                settings = settings,
                enabled = labIdle && !connecting.value && !ConversationSession.isActive(),
                connected = connected.value,
                checking = connecting.value,
                lab = lab.value,
                onInputSettings = {
                    inputSettingsPage.value = "input"
                    tab.intValue = 2
                },
                onWriting = { appPage.value = "write" },
                onConversation = {
                    if (connected.value && !connecting.value && labIdle &&
                        !ConversationSession.isActive() &&
                        update.value.stage !in listOf(
                            UpdateStage.CHECKING, UpdateStage.DOWNLOADING,
                            UpdateStage.READY, UpdateStage.PERMISSION, UpdateStage.INSTALLER,
                        )
                    ) activity.startActivity(Intent(activity, ConversationActivity::class.java))
                },
                onRetry = { scope.launch { connectSession(settings, activity, connecting, connected, status) } },
                status = status.value,
                onMicrophoneSize = { appPage.value = "mic-size" },
                onUsage = { microphoneGuide.value = true },
                reloadModels = {
                    if (connected.value) activity.modelLab.loadModels()
                    else scope.launch {
                        // With no connection, reloading models reconnects instead of asking the
                        // lab to load.
                        connectSession(settings, activity, connecting, connected, status)
                    }
                },
                onComparison = {
                    comparisonBackTab.intValue = tab.intValue
                    tab.intValue = 2
                    comparisonPage.value = true
                },
            )
        } else {
        // Covers tab 1, and tab 2 when the account page is open or a comparison was requested. Any
        // other tab value also lands here and shows the account panel.
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            // The comparison also needs canCompare. Without it, tab 2 falls through to the account
            // panel. Closing cancels audio, clears the flag and goes back to the tab stored in
            // comparisonBackTab when the comparison was opened.
            if (tab.intValue == 2 && comparisonPage.value && modelInformationVisible(lab.value, settings) && lab.value.policy?.canCompare == true) {
                ComparisonPanel(
                    model = lab.value,
                    sample = sample.value,
                    onChange = ::editSample,
                    liveTranscript = voiceState.value.result?.transcript,
                    enabled = connected.value && !connecting.value && !voiceActive &&
                            !busy.value &&
                            !recordingsState.value.busy && !accountState.value.busy &&
                            !ConversationSession.isActive() && update.value.stage !in listOf(
                        UpdateStage.DOWNLOADING, UpdateStage.READY, UpdateStage.PERMISSION,
                    ),
                    onCompare = { candidates ->
                        activity.modelLab.compare(sample.value, candidates)
                    },
                    onVote = activity.modelLab::vote,
                    onCancelAudio = activity.modelLab::cancelAudio,
                    onCancelComparison = activity.modelLab::cancelComparison,
                    onClose = { activity.modelLab.cancelAudio(); comparisonPage.value = false; tab.intValue = comparisonBackTab.intValue },
                    onStartAudio = activity.modelLab::startAudio,
                    onStopAudio = activity.modelLab::stopAudio,
                    onRetryAudio = activity.modelLab::retryAudio,
                )
            } else if (tab.intValue == 1) {
                // Monitoring gets references to the lab's history refresh, vote and delete-run
                // methods. In the account panel, export prepares the data first and then launches
                // the file picker with a fixed file name.
                MonitoringPanel(lab.value, activity.modelLab::refreshHistory, activity.modelLab::vote, activity.modelLab::deleteRun)
            } else AccountPanel(
                state = accountState.value, enabled = labIdle && !connecting.value && update.value.stage !in listOf(UpdateStage.DOWNLOADING, UpdateStage.READY, UpdateStage.PERMISSION),
                account = activity.account, onBack = { accountPage.value = false },
                onExport = { activity.account.prepareExport(); activity.exportAccount.launch("belvotro-account.ndjson") },
            )
        }
    } }

}
