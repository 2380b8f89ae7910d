/*
 * Draws the main screen: a tabbed shell around the page content, with effects and dialogs layered
 * on top, all driven by state holders the caller owns. Tab taps, the three effects and the dialog
 * buttons write to those holders, and recomposition then reflects the changes in the shell and its
 * content. One effect handles an open-update request by resetting navigation, one moves to the
 * saved tab on global-IME entry, and one installs a downloaded update. Each dialog appears only
 * while its own flag is set, and most also wait until the lab is idle and no conversation is
 * running.
 */
package org.belvotro.app

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Keeps no state of its own. Every Mutable parameter belongs to the caller and is written here, so
 * a change made by a tab tap, an effect or a dialog button reaches every other reader of the same
 * holder.
 */
@Composable
internal fun MainScreenShell(
    tab: MutableIntState,
    accountPage: MutableState<Boolean>,
    comparisonPage: MutableState<Boolean>,
    supportPage: MutableState<Boolean>,
    policyPage: MutableState<String?>,
    inputSettingsPage: MutableState<String?>,
    appPage: MutableState<String?>,
    activity: MainActivity,
    labIdle: Boolean,
    entry: State<EntryPage>,
    conversationActive: State<Boolean>,
    voiceTestRequestId: MutableState<String?>,
    voiceTestGeneration: MutableLongState,
    microphoneGuide: MutableState<Boolean>,
    settingsNavigationRevision: MutableIntState,
    settings: AppSettings,
    promptedDownload: MutableState<Boolean>,
    connected: MutableState<Boolean>,
    voiceActive: Boolean,
    sample: MutableState<String>,
    rewritten: MutableState<VoiceResult?>,
    rewriteError: MutableState<String?>,
    scope: CoroutineScope,
    lab: State<ModelLabState>,
    comparisonBackTab: MutableIntState,
    update: State<UpdateState>,
    canChangeConnection: Boolean,
    onboarding: KeyboardOnboarding,
    rewriteGeneration: MutableIntState,
    rewriteJob: MutableState<Job?>,
    busy: MutableState<Boolean>,
    recordingsState: State<RecordingLibraryState>,
    accountState: State<AccountState>,
    connecting: MutableState<Boolean>,
    status: MutableState<String>,
    state: State<VoiceState>,
    modelPolicyState: State<ModelPolicyState>,
    adminUsersState: State<AdminUsersState>,
    adminCostsState: State<AdminCostsState>,
    supportState: State<SupportState>,
    confirmPublicSwitch: MutableState<Boolean>,
    about: MutableState<Boolean>,
    onboardingRevision: MutableIntState,
    updateNotice: State<Boolean>,
) {
    // The third argument is true only when none of the app, account, comparison, support or policy
    // pages is open. inputSettingsPage is not part of that check.
    BelvotroShell(
        tab.intValue,
        { selected: Int ->
            tab.intValue = selected
            // Selecting any tab, including the current one, closes every sub-page, so the chosen
            // tab always opens at its root.
            accountPage.value = false
            comparisonPage.value = false
            supportPage.value = false
            policyPage.value = null
            inputSettingsPage.value = null
            appPage.value = null
            // Tab 1 shows the model lab; reload its history while connected.
            if (selected == 1 && connected.value) {
                activity.modelLab.refreshHistory()
            }
        },
        appPage.value == null &&
            !accountPage.value &&
            !comparisonPage.value &&
            !supportPage.value &&
            policyPage.value == null,
    ) {
        // MainActivityScreenContent returns a composable lambda, and the trailing () invokes it
        // inside the shell. It receives the same holders, so the pages it opens are the ones the
        // tab callback and the update effect close.
        MainActivityScreenContent(
            settings = settings,
            labIdle = labIdle,
            appPage = appPage,
            voiceTestRequestId = voiceTestRequestId,
            activity = activity,
            voiceTestGeneration = voiceTestGeneration,
            voiceActive = voiceActive,
            sample = sample,
            rewritten = rewritten,
            rewriteError = rewriteError,
            scope = scope,
            policyPage = policyPage,
            supportPage = supportPage,
            tab = tab,
            comparisonPage = comparisonPage,
            accountPage = accountPage,
            lab = lab,
            comparisonBackTab = comparisonBackTab,
            update = update,
            canChangeConnection = canChangeConnection,
            microphoneGuide = microphoneGuide,
            onboarding = onboarding,
            inputSettingsPage = inputSettingsPage,
            conversationActive = conversationActive,
            rewriteGeneration = rewriteGeneration,
            rewriteJob = rewriteJob,
            busy = busy,
            recordingsState = recordingsState,
            accountState = accountState,
            connected = connected,
            connecting = connecting,
            status = status,
            voiceState = state,
            modelPolicyState = modelPolicyState,
            adminUsersState = adminUsersState,
            adminCostsState = adminCostsState,
            supportState = supportState,
            settingsNavigationRevision = settingsNavigationRevision,
            confirmPublicSwitch = confirmPublicSwitch,
            about = about,
            onboardingRevision = onboardingRevision,
        )()
    }

    LaunchedEffect(
        activity.openUpdateRequested,
        entry.value,
        labIdle,
        conversationActive.value,
    ) {
        // Run only when an update is requested, the lab is idle and no conversation is running.
        // Bumping rewriteGeneration and clearing rewriteJob and busy stops a pending rewrite from
        // publishing its result. Every sub-page and dialog is then closed, the tab reset to 0 and the
        // request consumed.
        // The effect is keyed on entry, labIdle and the conversation flag, so a request that
        // arrives while blocked is retried once those clear.
        if (activity.openUpdateRequested && labIdle && !conversationActive.value) {
            rewriteGeneration.intValue = rewriteGeneration.intValue + 1
            rewriteJob.value = null
            busy.value = false
            appPage.value = null
            voiceTestRequestId.value = null
            // The voice-test generation is reset to 0 at the same time its request id is cleared,
            // so the two never disagree after the reset.
            voiceTestGeneration.longValue = 0L
            accountPage.value = false
            comparisonPage.value = false
            supportPage.value = false
            policyPage.value = null
            about.value = false
            confirmPublicSwitch.value = false
            microphoneGuide.value = false
            inputSettingsPage.value = null
            // Only the change in value carries meaning here. For example, 3 becoming 4 gives
            // readers of the revision a new number even when nothing else they read has changed.
            settingsNavigationRevision.intValue = settingsNavigationRevision.intValue + 1
            tab.intValue = 0
            // The request is consumed last, after every reset. The key then changes from true to
            // false and the effect restarts once, finds the condition false and does nothing.
            activity.openUpdateRequested = false
        }
    }
    LaunchedEffect(entry.value, labIdle, conversationActive.value) {
        // lastTab is read when the effect starts and is not a key. For example, with lastTab 2,
        // tab 0, entry GLOBAL_IME and nothing busy, the guide closes and tab becomes 2.
        val requestedTab = settings.lastTab
        // Entered from the global IME, the screen follows settings.lastTab, but never while the
        // lab is busy or a conversation runs. Tab is not a key, so a manual tab change does not
        // re-run this effect and stays in place while the entry stays GLOBAL_IME.
        if (entry.value == EntryPage.GLOBAL_IME && tab.intValue != requestedTab && labIdle && !conversationActive.value) {
            microphoneGuide.value = false
            tab.intValue = requestedTab
        }
    }

    // A download started from the notice installs once it is ready, as soon as no work would be interrupted.
    LaunchedEffect(
        update.value.stage, accountState.value.busy, conversationActive.value, lab.value.comparing, lab.value.voting, lab.value.audioBusy,
        busy.value, state.value.stage,
        block = InstallReadyUpdate(onboarding.active, activity, update, promptedDownload, accountState, conversationActive, lab, busy, state),
    )

    // If the guide flag is set while the lab is busy or a conversation runs, the guide waits and
    // appears once both clear. Its dismiss callback clears the flag.
    if (microphoneGuide.value && labIdle && !conversationActive.value) {
        MicrophoneGuide { microphoneGuide.value = false }
    }

    // The notice never shows at the same time as the microphone guide, the about dialog, the
    // public-switch confirmation or a policy page. It also stays hidden through STARTING,
    // RECORDING, PROCESSING and INSERTING, and whenever there is no release.
    if (!microphoneGuide.value &&
        updateNotice.value &&
        update.value.stage == UpdateStage.AVAILABLE &&
        update.value.release != null &&
        labIdle &&
        !conversationActive.value &&
        !GoogleLoginSession.isActive() &&
        !about.value &&
        !confirmPublicSwitch.value &&
        policyPage.value == null &&
        state.value.stage !in listOf(Stage.STARTING, Stage.RECORDING, Stage.PROCESSING, Stage.INSERTING)
    ) {
        // The release is non-null because the condition above checked it on the same update.value
        // within this composition.
        val release = update.value.release!!
        AppUpdateNotice(
            release,
            {
                // Start the download only while no recording, conversation or lab work is running.
                if (Session.activeId == null &&
                    !ConversationSession.isActive() &&
                    !activity.account.state.value.busy &&
                    !activity.modelLab.state.value.comparing &&
                    !activity.modelLab.state.value.voting &&
                    !activity.modelLab.state.value.audioBusy
                ) {
                    // This guard reads the live activity, account and lab state rather than the
                    // parameters of this composition. If any check fails, the tap does nothing and
                    // the notice stays. Otherwise the flag set here makes the download dialog
                    // below track this download.
                    promptedDownload.value = true
                    activity.updater.download()
                }
            },
            activity.updater::dismissNotice,
        )
    }

    // The dialog shows only during DOWNLOADING or ERROR. When the stage moves on, it disappears
    // even though promptedDownload stays true, and that remaining flag is what the install effect
    // relies on.
    if (promptedDownload.value &&
        update.value.stage in listOf(UpdateStage.DOWNLOADING, UpdateStage.ERROR) &&
        labIdle &&
        !conversationActive.value
    ) {
        AppUpdateDownloadDialog(
            update.value,
            {
                // Cancel hides the dialog and stops the download. The other callback only hides
                // the dialog and leaves the download running.
                promptedDownload.value = false
                activity.updater.cancel()
            },
            { promptedDownload.value = false },
        )
    }

    // Shows the app name and the build's version name. Both the OK button and a dismiss clear the
    // flag.
    if (about.value) {
        AlertDialog(
            onDismissRequest = { about.value = false },
            confirmButton = {
                TextButton(onClick = { about.value = false }) {
                    Text(stringResource(android.R.string.ok))
                }
            },
            title = { Text(stringResource(R.string.app_name)) },
            text = { Text(BuildConfig.VERSION_NAME) },
        )
    }

    // OK is disabled while canChangeConnection is false, but Cancel and dismiss still close the
    // dialog. On OK the flag is cleared before the account switches to the public service.
    if (confirmPublicSwitch.value) {
        AlertDialog(
            onDismissRequest = { confirmPublicSwitch.value = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmPublicSwitch.value = false
                        activity.account.switchToPublicService()
                    },
                    enabled = canChangeConnection,
                ) {
                    Text(stringResource(android.R.string.ok))
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmPublicSwitch.value = false }) {
                    Text(stringResource(android.R.string.cancel))
                }
            },
            title = { Text("Switch connection?") },
            text = { Text("The app will connect to the public server.") },
        )
    }
}
