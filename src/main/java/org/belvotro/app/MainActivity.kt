/*
 * Hosts the app's single Compose screen and connects activity-scoped view models to process-wide
 * objects such as Session, ConversationSession, AppEntry and UpdatePush. Activity callbacks feed
 * state in. onCreate and onNewIntent record whether an update page was requested. onResume bumps a
 * permission counter and starts update and model checks. onStop and onDestroy cancel audio,
 * practice and login work. Screen() collects every state flow, owns the navigation flags for tabs,
 * pages and dialogs, and chooses between the welcome flow, keyboard onboarding and HomeScreen.
 * Installing a downloaded update is allowed only when all of these states are quiet, and a changed
 * account revision resets the whole screen.
 */
package org.belvotro.app

import android.Manifest
import android.accessibilityservice.AccessibilityServiceInfo
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.accessibility.AccessibilityManager
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.io.File

/**
 * Each view model is resolved lazily through ViewModelProvider on this activity, so it is created
 * on first access and the same instance is returned after a configuration change.
 */
class MainActivity : ComponentActivity() {
    internal val account by lazy { ViewModelProvider(this)[AccountViewModel::class.java] }

    val modelPolicy by lazy { ViewModelProvider(this)[ModelPolicyViewModel::class.java] }
    val adminUsers by lazy { ViewModelProvider(this)[AdminUsersViewModel::class.java] }
    internal val adminCosts by lazy { ViewModelProvider(this)[AdminCostsViewModel::class.java] }
    val modelLab by lazy { ViewModelProvider(this)[ModelLabViewModel::class.java] }
    val updater by lazy { ViewModelProvider(this)[UpdateViewModel::class.java] }
    internal val support by lazy { ViewModelProvider(this)[SupportViewModel::class.java] }
    internal val recordings by lazy { ViewModelProvider(this)[RecordingLibraryViewModel::class.java] }
    /**
     * Raised from the saved bundle or an update intent, and cleared once the screen has returned to
     * the home tab for it. Because it is Compose state, any change recomposes Screen.
     */
    var openUpdateRequested by mutableStateOf(false)
    /**
     * A counter with no meaning of its own. Incrementing it invalidates the
     * remember(permissionRevision) blocks in Screen, so microphone, accessibility and keyboard
     * status are read again after a permission result and on every resume.
     */
    private var permissionRevision by mutableIntStateOf(0)
    /**
     * Registered as a field because result launchers must be registered before the activity
     * starts. The callback ignores which permissions were granted and only bumps the counter.
     */
    private val permissions = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissionRevision++ }
    /**
     * The argument later passed to launch is the suggested file name. A cancelled picker yields a
     * null uri, and then nothing is exported.
     */
    val exportAccount = registerForActivityResult(
        ActivityResultContracts.CreateDocument("application/x-ndjson")
    ) { uri ->
        if (uri != null) account.exportSelected(uri)
    }
    private val installPermission = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        // The permission is checked again on return rather than trusting the result code. If it is
        // granted, the whole install path runs again, including every gate at its top.
        if (packageManager.canRequestPackageInstalls()) installDownloadedUpdate()
        else updater.awaitingPermission()
    }

    /**
     * Chooses between the system permission dialog and the app details settings page. Example: on
     * the first call with the permission denied and no saved flag, it requests the permission.
     * After one denial, while rationale is true, it asks again. Once rationale turns false and the
     * flag is set, it opens settings. If the permission is already granted, denied is false, so
     * the else branch opens settings too.
     */
    fun configureMicrophone() {
        val denied = checkSelfPermission(Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED
        // The flag separates never-asked from no-longer-askable, because
        // shouldShowRequestPermissionRationale returns false in both cases.
        val prompted = getPreferences(MODE_PRIVATE).getBoolean("asked_microphone", false)
        if (denied && (!prompted || shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO))) {
            // Written before the launch, so a later call knows a prompt has already happened.
            getPreferences(MODE_PRIVATE).edit().putBoolean("asked_microphone", true).apply()
            // Notification permission is requested in the same dialog. The result only bumps
            // permissionRevision.
            permissions.launch(arrayOf(
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.POST_NOTIFICATIONS
            ))
        } else {
            startActivity(Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:$packageName")
            ))
        }
    }

    /**
     * Returns without doing anything while onboarding, Google login, account work, a conversation,
     * model comparison, voting or audio, or a voice session stage is in progress, or when the
     * updater stage is not READY or PERMISSION. The gate lives here because this method is reached
     * from the automatic prompt, from HomeScreen's installUpdate and from the permission callback.
     */
    fun installDownloadedUpdate() {
        if (KeyboardOnboarding(this).active ||
            AppEntry.state.value != EntryPage.HOME ||
            GoogleLoginSession.isActive() ||
            account.state.value.busy ||
            ConversationSession.isActive() ||
            modelLab.state.value.let {
                it.comparing ||
                it.voting ||
                it.audioBusy
            } ||
            updater.state.value.stage !in listOf(UpdateStage.READY, UpdateStage.PERMISSION) ||
            Session.state.value.stage in listOf(
                Stage.STARTING, Stage.RECORDING, Stage.PROCESSING, Stage.INSERTING
            )
        ) return
        // A null intent means nothing installable is available. The updater is marked failed and
        // nothing is launched.
        val intent = updater.installIntent() ?: run {
            updater.installFailed()
            return
        }
        // Without permission to install from unknown sources, the user is sent to that settings
        // page for this package. The installPermission callback then re-enters this method.
        if (!packageManager.canRequestPackageInstalls()) {
            // The state is set before the launch, so a launch failure overwrites it with
            // installFailed.
            updater.awaitingPermission()
            try {
                installPermission.launch(
                    Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName"))
                )
            } catch (error: Throwable) {
                updater.installFailed()
            }
        } else {
            // Marked as opened before startActivity. If the launch throws, installFailed replaces
            // that state.
            updater.openedInstaller()
            try {
                startActivity(intent)
            } catch (error: Throwable) {
                updater.installFailed()
            }
        }
    }

    /**
     * Runs on every return to the foreground, including after the settings and permission screens
     * opened above.
     */
    override fun onResume() {
        super.onResume()
        // Forces the welcome screen to re-read permission, accessibility and keyboard status that
        // may have changed in system settings while the app was hidden.
        permissionRevision++
        UpdatePush.initialize(this)
        // Update checks and model loading are skipped until entry reaches HOME. On the move to
        // HOME, Screen's entry effect connects, and connect loads the models.
        if (AppEntry.state.value == EntryPage.HOME) {
            updater.checkOnOpen()
            modelLab.loadModels()
        }
    }

    override fun onStop() {
        // Keyboard practice and model audio are cancelled whenever the activity stops being
        // visible.
        KeyboardPractice.cancel(this)
        modelLab.cancelAudio()
        super.onStop()
    }

    override fun onDestroy() {
        // Google login is cancelled here only, not in onStop, so a login continues while the
        // activity is merely hidden.
        account.cancelGoogleLogin()
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The saved value is checked first. Because || short-circuits, consumeUpdateIntent is not
        // called when the saved flag is already true. On a fresh launch the saved bundle is null,
        // so only the launch intent decides.
        openUpdateRequested = savedInstanceState?.getBoolean("open_update_requested", false) == true ||
            UpdatePush.consumeUpdateIntent(intent)
        // Leftover recordings from earlier runs are removed unless a session still owns one.
        cacheDir.listFiles()
            ?.filter { it.name.startsWith("belvotro-") && it.extension == "wav" && Session.activeId == null }
            ?.forEach(File::delete)
        // Screen is a member composable, so it reads the activity's view models, launchers and
        // permission counter directly.
        setContent { BelvotroTheme { Screen() } }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Saved so that a recreation between the request and HomeScreen consuming it keeps the
        // pending update page.
        outState.putBoolean("open_update_requested", openUpdateRequested)
        super.onSaveInstanceState(outState)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes the activity's intent return this new one. The flag below is only raised
        // here, never cleared, so a request that is already pending stays pending.
        setIntent(intent)
        if (UpdatePush.consumeUpdateIntent(intent)) openUpdateRequested = true
    }

    @Composable
    fun Screen() {
        // AppEntry is initialized while AppSettings is first created, before AppEntry.state is
        // collected a few lines below.
        val settings = remember { AppSettings(this).also { AppEntry.initialize(this) } }
        val keyboard = remember { KeyboardOnboarding(this) }
        val appSerialState = remember { mutableIntStateOf(0) }
        var appSerial by appSerialState
        val promptedDownloadState = rememberSaveable { mutableStateOf(false) }
        var promptedDownload by promptedDownloadState
        val entryState = AppEntry.state.collectAsStateWithLifecycle()
        val entry by entryState
        // Offered on every recomposition while on the intro or home page. The first argument is
        // true on the intro page or when the intro has not been completed. The second reports
        // whether this app's input method is the selected one.
        if (entry in listOf(EntryPage.INTRO, EntryPage.HOME)) {
            keyboard.offer(
                entry == EntryPage.INTRO || !settings.introCompleted,
                BelvotroInputMethodService.isSelected(this)
            )
        }
        // keyboard.active is read again only when entry or appSerial changes. Finishing onboarding
        // bumps appSerial, which ends the onboarding screen.
        val keyboardActive = remember(entry, appSerial) { keyboard.active }
        val sampleState = rememberSaveable { mutableStateOf("") }
        var sample by sampleState
        val appPageState = rememberSaveable { mutableStateOf<String?>(null) }
        var appPage by appPageState
        val inputSettingsPageState = rememberSaveable { mutableStateOf<String?>(null) }
        var inputSettingsPage by inputSettingsPageState
        var subPage by rememberSaveable { mutableIntStateOf(0) }
        val settingsNavigationRevision = remember { mutableIntStateOf(0) }
        val rewrittenState = rememberSaveable(stateSaver = WritingResultSaver) {
            mutableStateOf<VoiceResult?>(null)
        }
        var rewritten by rewrittenState
        val rewriteErrorState = rememberSaveable { mutableStateOf<String?>(null) }
        var rewriteError by rewriteErrorState
        val voiceTestRequestIdState = rememberSaveable { mutableStateOf<String?>(null) }
        var voiceTestRequestId by voiceTestRequestIdState
        // -1 means no voice test is in flight. It is reset to -1 wherever voiceTestRequestId is
        // cleared.
        val voiceTestGenerationState = rememberSaveable { mutableLongStateOf(-1L) }
        var voiceTestGeneration by voiceTestGenerationState
        val connectionMessageState = remember { mutableStateOf(appText(R.string.ui_connecting_automatically_5ab8)) }
        var connectionMessage by connectionMessageState
        val connectionReadyState = remember { mutableStateOf(false) }
        var connectionReady by connectionReadyState
        val connectingState = remember { mutableStateOf(true) }
        var connecting by connectingState
        val confirmPublicSwitchState = remember { mutableStateOf(false) }
        var confirmPublicSwitch by confirmPublicSwitchState
        val busyState = remember { mutableStateOf(false) }
        var busy by busyState
        // Bumped whenever a rewrite starts or is abandoned, always together with cancelling
        // rewriteJob. Its value is passed to HomeScreen.
        val rewriteGenerationState = remember { mutableIntStateOf(0) }
        var rewriteGeneration by rewriteGenerationState
        val rewriteJobState = remember { mutableStateOf<Job?>(null) }
        var rewriteJob by rewriteJobState
        val tabState = rememberSaveable { mutableIntStateOf(0) }
        var tab by tabState
        val comparisonPageState = rememberSaveable { mutableStateOf(false) }
        var comparisonPage by comparisonPageState
        // The tab to return to when the comparison page closes. 2 is both the default and the tab
        // that hosts the comparison and account pages.
        val comparisonReturnTabState = rememberSaveable { mutableIntStateOf(2) }
        var comparisonReturnTab by comparisonReturnTabState
        val accountPageState = rememberSaveable { mutableStateOf(false) }
        var accountPage by accountPageState
        val microphoneGuideOpenState = rememberSaveable { mutableStateOf(false) }
        var microphoneGuideOpen by microphoneGuideOpenState
        val aboutOpenState = remember { mutableStateOf(false) }
        var aboutOpen by aboutOpenState
        val supportPageState = rememberSaveable { mutableStateOf(false) }
        var supportPage by supportPageState
        val policyPageState = rememberSaveable { mutableStateOf<String?>(null) }
        var policyPage by policyPageState
        val supportState = support.state.collectAsStateWithLifecycle()
        val recordingState = recordings.state.collectAsStateWithLifecycle()
        val accountState = account.state.collectAsStateWithLifecycle()
        // Starts at the revision seen on the first composition and is saveable, so a recreation
        // does not look like an account change. Only a later revision triggers the reset effect.
        var observedAccountRevision by rememberSaveable { mutableIntStateOf(accountState.value.revision) }
        val modelLabState = modelLab.state.collectAsStateWithLifecycle()
        val modelPolicyState = modelPolicy.state.collectAsStateWithLifecycle()
        val adminCostsState = adminCosts.state.collectAsStateWithLifecycle()
        val adminUsersState = adminUsers.state.collectAsStateWithLifecycle()
        val sessionState = Session.state.collectAsStateWithLifecycle()
        val conversationActiveState = ConversationSession.state.collectAsStateWithLifecycle()
        val conversationActive by conversationActiveState
        // Needs both an in-progress stage and an active session id. PREVIEW counts here but not in
        // the update-install gates.
        val voiceActive = sessionState.value.stage in listOf(
            Stage.STARTING, Stage.RECORDING, Stage.PROCESSING, Stage.PREVIEW, Stage.INSERTING
        ) && Session.activeId != null
        // True only when no voice session, rewrite, model comparison, voting, model audio, account
        // work or recording library work is busy.
        val idle = !voiceActive && !busy &&
            !modelLabState.value.comparing && !modelLabState.value.voting && !modelLabState.value.audioBusy &&
            !accountState.value.busy && !recordingState.value.busy
        val updateStateHolder = updater.state.collectAsStateWithLifecycle()
        val updateState by updateStateHolder
        val noticePresentState = updater.noticeRequested.collectAsStateWithLifecycle()
        val scope = rememberCoroutineScope()
        // Pages may only open while nothing else is running and no update is in progress.
        val canOpenPages = idle &&
            !connecting &&
            !modelLabState.value.loadingModels && !modelLabState.value.loadingHistory &&
            updateState.stage !in listOf(
                UpdateStage.CHECKING, UpdateStage.DOWNLOADING, UpdateStage.READY,
                UpdateStage.PERMISSION, UpdateStage.INSTALLER
            )

        // The account page lives on tab 2, so the tab switches there and any app page or
        // comparison page is closed.
        fun openAccount() = openAccount(appPageState, tabState, comparisonPageState, accountPageState)

        // Keys with a local meaning set state and return. Any other key, such as "account/delete"
        // from the welcome screen, is opened outside the app.
        fun openPage(page: String) = openPage(
            this@MainActivity, canOpenPages, settings, policyPageState, confirmPublicSwitchState,
            microphoneGuideOpenState, appPageState, aboutOpenState, modelLabState, supportPageState, page,
        )

        // Models are loaded only after ConnectionSetup succeeds. Cancellation is rethrown so the
        // calling effect or scope can stop. Any other exception becomes a friendly message while
        // connectionReady stays false. The outer finally clears connecting in every case,
        // including cancellation.
        suspend fun connect() = connectSession(settings, this@MainActivity, connectingState, connectionReadyState, connectionMessageState)

        fun closeAppPage() = closeAppPage(
            this@MainActivity, rewriteGenerationState, rewriteJobState, busyState, appPageState,
            voiceTestRequestIdState, voiceTestGenerationState,
        )

        // Runs on the first composition and whenever the account revision changes. account.load()
        // runs every time. The reset runs only when the revision differs from the one observed
        // before.
        LaunchedEffect(accountState.value.revision) {
            // A different account drops everything the previous one left behind.
            if (accountState.value.revision != observedAccountRevision) {
                observedAccountRevision = accountState.value.revision
                Session.cancel()
                // Stopping the service ends any recording it was running for the previous account.
                stopService(Intent(this@MainActivity, RecordingService::class.java))
                modelLab.resetForAccountChange()
                // Only a download under way is stopped; a finished check keeps its answer.
                if (updater.state.value.stage == UpdateStage.DOWNLOADING) updater.cancel()
                // Clearing it lets an update be offered automatically again for the new account.
                promptedDownload = false
                rewriteGeneration++
                rewriteJob?.cancel()
                rewriteJob = null
                voiceTestRequestId = null
                voiceTestGeneration = -1L
                sample = ""
                rewritten = null
                rewriteError = null
                appPage = null
                inputSettingsPage = null
                busy = false
                // The screen returns to the first tab with every page, dialog flag and view-model
                // cache cleared.
                tab = 0
                accountPage = false
                comparisonPage = false
                supportPage = false
                policyPage = null
                support.reset()
                recordings.reset()
                adminCosts.reset()
                adminUsers.reset()
            }
            account.load()
        }
        // Reloads models once a profile exists while on HOME. A null profile does nothing.
        LaunchedEffect(accountState.value.profile) {
            if (accountState.value.profile != null && entry == EntryPage.HOME) {
                modelLab.loadModels()
            }
        }
        // connect() runs inside this effect's coroutine, so a change of entry cancels it. connect
        // rethrows that cancellation and still clears connecting.
        LaunchedEffect(
            entry,
            block = EntryLaunchEffect(
                settings, this@MainActivity, entryState, connectingState, connectionReadyState,
                connectionMessageState, rewriteGenerationState, rewriteJobState, busyState
            )
        )
        // Re-evaluated when manage or compare rights or the loading flag change. It acts only
        // after loading finishes, so pages are not closed while the policy is still being loaded.
        LaunchedEffect(
            modelLabState.value.policy?.canManage,
            modelLabState.value.policy?.canCompare,
            modelLabState.value.loadingModels
        ) {
            val state = modelLabState.value
            if (!state.loadingModels) {
                // Admin pages close once model information is hidden or manage rights are gone.
                if (appPage in listOf("model-policy", "admin-users", "admin-costs") &&
                    (!modelInformationVisible(state, settings) || state.policy?.canManage != true)
                ) appPage = null
                // The comparison page closes, and its audio stops, once compare rights are gone.
                if (comparisonPage && state.policy?.canCompare != true) {
                    modelLab.cancelAudio()
                    comparisonPage = false
                }
            }
        }
        // Shown only after loading finishes and only when model information is visible. Because
        // loadingModels is a key, the same notice can be shown again after each reload.
        LaunchedEffect(modelLabState.value.policyNotice, modelLabState.value.loadingModels) {
            val notice = modelLabState.value.policyNotice
            if (notice != null && !modelLabState.value.loadingModels &&
                modelInformationVisible(modelLabState.value, settings)
            ) {
                Toast.makeText(this@MainActivity, notice, Toast.LENGTH_LONG).show()
            }
        }
        LaunchedEffect(modelPolicyState.value.saved) {
            // Saving a policy reloads models, so the policy held in modelLabState is refreshed.
            if (modelPolicyState.value.saved) modelLab.loadModels()
        }
        // connectionReady is a key so account data and plans reload after a reconnect while the
        // account page is open.
        LaunchedEffect(tab, accountPage, connectionReady) {
            if (tab == 2 &&
                accountPage &&
                entry == EntryPage.HOME
            ) {
                account.load()
                account.loadPlans()
            }
        }
        // When several of these handlers are enabled, the one composed last wins. Support closes
        // first, then policy, account, comparison, and the app page last.
        BackHandler(appPage != null) { closeAppPage() }
        // Closing the comparison stops its audio and restores the tab it was opened from.
        BackHandler(tab == 2 && comparisonPage) {
            modelLab.cancelAudio()
            comparisonPage = false
            tab = comparisonReturnTab
        }
        BackHandler(tab == 2 && accountPage) { accountPage = false }
        BackHandler(policyPage != null && entry == EntryPage.HOME) { policyPage = null }
        BackHandler(supportPage && entry == EntryPage.HOME) { supportPage = false }
        // Each state that the install gate reads is a key, so the check runs again as each busy
        // state clears. promptedDownload is saveable, so a recreation does not offer the update a
        // second time.
        LaunchedEffect(
            keyboardActive,
            entry,
            updateState.stage,
            sessionState.value.stage,
            modelLabState.value.comparing,
            modelLabState.value.voting,
            modelLabState.value.audioBusy,
            busy,
            conversationActive,
            accountState.value.busy
        ) {
            // A downloaded update is offered once, as soon as nothing else is in progress.
            if (!keyboardActive && updateState.stage == UpdateStage.READY && !promptedDownload &&
                entry == EntryPage.HOME && !GoogleLoginSession.isActive() &&
                !busy && !conversationActive && !accountState.value.busy &&
                !modelLabState.value.comparing && !modelLabState.value.voting && !modelLabState.value.audioBusy &&
                sessionState.value.stage !in listOf(
                    Stage.STARTING, Stage.RECORDING, Stage.PROCESSING, Stage.INSERTING
                )
            ) {
                // Set before the call, so the automatic attempt happens at most once per download
                // even when installDownloadedUpdate returns early on one of its own gates.
                promptedDownload = true
                installDownloadedUpdate()
            }
        }
        // The intro page renders nothing from this composable. The effects above are still
        // composed.
        if (entry == EntryPage.INTRO) return
        // Every entry other than INTRO and HOME shows the welcome flow, and the rest of Screen is
        // skipped.
        if (entry != EntryPage.HOME) {
            // These checks are remembered per permissionRevision, so they are re-read on resume
            // and after permission results, not on every recomposition.
            val microphoneGranted = remember(permissionRevision) {
                checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
                    PackageManager.PERMISSION_GRANTED
            }
            // True if any enabled accessibility service, of any feedback type, belongs to this
            // package.
            val accessibilityEnabled = remember(permissionRevision) {
                getSystemService(AccessibilityManager::class.java)
                    .getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)
                    .any { it.resolveInfo.serviceInfo.packageName == packageName }
            }
            // True if any enabled input method belongs to this package. This is whether it is
            // enabled, not whether it is selected.
            val keyboardEnabled = remember(permissionRevision) {
                getSystemService(InputMethodManager::class.java).enabledInputMethodList.any {
                    it.packageName == packageName
                }
            }
            // The public-switch callback is null when settings do not allow switching. Otherwise
            // it only opens the confirmation dialog below.
            WelcomeScreen(
                entry, accountState.value, { account.googleLogin(this) }, account::load, account::logout, account::acceptPolicies, { AppEntry.completeIntro(settings) },
                microphoneGranted,
                accessibilityEnabled,
                ::configureMicrophone,
                { startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)) },
                { openPage("account/delete") },
                if (settings.canSwitchToPublicService) { { confirmPublicSwitch = true } } else null,
                { startActivity(Intent(Settings.ACTION_INPUT_METHOD_SETTINGS)) },
                keyboardEnabled,
            )
            // The confirm button is disabled while the account is busy. Confirming closes the
            // dialog before asking the account view model to switch.
            if (confirmPublicSwitch) {
                AlertDialog(
                    onDismissRequest = { confirmPublicSwitch = false },
                    confirmButton = {
                        TextButton(
                            onClick = {
                                confirmPublicSwitch = false
                                account.switchToPublicService()
                            },
                            enabled = !accountState.value.busy
                        ) { Text(stringResource(android.R.string.ok)) }
                    },
                    dismissButton = {
                        TextButton(onClick = { confirmPublicSwitch = false }) {
                            Text(stringResource(android.R.string.cancel))
                        }
                    },
                    title = { Text(stringResource(android.R.string.dialog_alert_title)) },
                    text = { Text(appText(R.string.ui_you_can_use_your_own_token_but_the_public_gatewa_62ea)) },
                )
            }
            return
        }
        // Keyboard onboarding replaces the home screen while active. The microphone permission is
        // checked on each recomposition here and is not remembered.
        if (keyboardActive) {
            KeyboardOnboardingScreen(
                keyboard,
                permissionRevision,
                checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
                    PackageManager.PERMISSION_GRANTED,
                ::configureMicrophone,
                { returningToApp ->
                    KeyboardPractice.cancel(this)
                    // Onboarding is finished, and the microphone guide is marked as seen and
                    // closed, before appSerial changes.
                    keyboard.finish(returningToApp)
                    settings.microphoneGuideSeen = true
                    microphoneGuideOpen = false
                    // Bumping appSerial makes keyboardActive re-read keyboard.active, which leaves
                    // onboarding. The same value reaches HomeScreen as onboardingRevision.
                    appSerial += 1
                },
            )
            // Nothing below is composed while onboarding is active.
            return
        }
        // Descendants read model-information visibility from this composition local instead of
        // receiving it as a parameter.
        CompositionLocalProvider(
            LocalModelInformationVisible provides modelInformationVisible(modelLabState.value, settings)
        ) {
            // Screen owns the tab, page, rewrite and voice-test state and passes it down with
            // setter callbacks, so the reset effects above can clear it all in one place.
            MainScreenShell(
                tab = tabState,
                accountPage = accountPageState,
                comparisonPage = comparisonPageState,
                supportPage = supportPageState,
                policyPage = policyPageState,
                inputSettingsPage = inputSettingsPageState,
                appPage = appPageState,
                activity = this,
                labIdle = idle,
                entry = entryState,
                conversationActive = conversationActiveState,
                voiceTestRequestId = voiceTestRequestIdState,
                voiceTestGeneration = voiceTestGenerationState,
                microphoneGuide = microphoneGuideOpenState,
                settingsNavigationRevision = settingsNavigationRevision,
                settings = settings,
                promptedDownload = promptedDownloadState,
                connected = connectionReadyState,
                voiceActive = voiceActive,
                sample = sampleState,
                rewritten = rewrittenState,
                rewriteError = rewriteErrorState,
                scope = scope,
                lab = modelLabState,
                comparisonBackTab = comparisonReturnTabState,
                update = updateStateHolder,
                canChangeConnection = canOpenPages,
                onboarding = keyboard,
                rewriteGeneration = rewriteGenerationState,
                rewriteJob = rewriteJobState,
                busy = busyState,
                recordingsState = recordingState,
                accountState = accountState,
                connecting = connectingState,
                status = connectionMessageState,
                state = sessionState,
                modelPolicyState = modelPolicyState,
                adminUsersState = adminUsersState,
                adminCostsState = adminCostsState,
                supportState = supportState,
                confirmPublicSwitch = confirmPublicSwitchState,
                about = aboutOpenState,
                onboardingRevision = appSerialState,
                updateNotice = noticePresentState,
            )
        }
    }
}

// The main screen's steps over its state holders: MainActivity.Screen and the pages that
// MainScreenShell shows both go through these.

internal fun openPage(
    activity: MainActivity, canChangeConnection: Boolean, settings: AppSettings, policyPage: MutableState<String?>,
    confirmPublicSwitch: MutableState<Boolean>, microphoneGuide: MutableState<Boolean>, appPage: MutableState<String?>,
    about: MutableState<Boolean>, lab: State<ModelLabState>, supportPage: MutableState<Boolean>, page: String,
) {
        if (page in listOf("terms", "privacy")) {
            policyPage.value = page
            // The policy page shows account data, so the account is reloaded when it opens.
            activity.account.load()
            return
        }
        if (page == "switch") {
            // The public-switch dialog opens only when canChangeConnection holds. Otherwise the call
            // does nothing.
            if (canChangeConnection) confirmPublicSwitch.value = true
            return
        }
        if (page == "mic-guide") {
            microphoneGuide.value = true
            return
        }
        if (page == "mic-size") {
            appPage.value = "mic-size"
            return
        }
        if (page == "about") {
            about.value = true
            return
        }
        if (page == "model-policy" && modelInformationVisible(lab.value, settings)) {
            // takeIf keeps the policy only when canManage is true. A null policy or false
            // skips the block.
            lab.value.policy?.takeIf { it.canManage }?.let {
                appPage.value = "model-policy"
                activity.modelPolicy.load()
                return
            }
        }
        if (page == "admin-users" &&
            modelInformationVisible(lab.value, settings) &&
            lab.value.policy?.canManage == true
        ) {
            appPage.value = "admin-users"
            activity.adminUsers.load()
            return
        }
        if (page == "admin-costs" &&
            modelInformationVisible(lab.value, settings) &&
            lab.value.policy?.canManage == true
        ) {
            appPage.value = "admin-costs"
            activity.adminCosts.load()
            return
        }
        if (page in listOf("model-policy", "admin-users", "admin-costs")) return
        if (page == "recordings") {
            appPage.value = "recordings"
            activity.recordings.refresh()
            return
        }
        if (page == "support") {
            supportPage.value = true
            return
        }
        // The key is appended to a fixed base address and opened with ACTION_VIEW. If no
        // activity can handle it, a toast is shown instead.
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://pages.example/$page")))
        } catch (error: Throwable) {
            Toast.makeText(activity, appText(R.string.ui_could_not_open_the_page_visit_belvotro_org_in_your_br_ac8c), Toast.LENGTH_LONG).show()
        }
}

internal suspend fun connectSession(
    settings: AppSettings, activity: MainActivity, connecting: MutableState<Boolean>,
    connected: MutableState<Boolean>, status: MutableState<String>,
) {
        try {
            connecting.value = true
            connected.value = false
            status.value = appText(R.string.ui_connecting_automatically_5ab8)
            try {
                ConnectionSetup.connect(settings)
                connected.value = true
                status.value = appText(R.string.ui_connected_you_are_ready_to_start_26a4)
                activity.modelLab.loadModels()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                status.value = friendlyError(error)
            }
        } finally {
            connecting.value = false
        }
}

internal fun closeAppPage(
    activity: MainActivity, rewriteGeneration: MutableIntState, rewriteJob: MutableState<Job?>, busy: MutableState<Boolean>,
    appPage: MutableState<String?>, voiceTestRequestId: MutableState<String?>, voiceTestGeneration: MutableLongState,
) {
        // Bumping the generation and cancelling the job abandons any rewrite that is running
        // for the page being closed.
        rewriteGeneration.intValue++
        rewriteJob.value?.cancel()
        rewriteJob.value = null
        busy.value = false
        // Copied to a local so the null check and the extras use the same value.
        val requestId = voiceTestRequestId.value
        // A voice test started from this page is still recording for the app; stop it too.
        if (appPage.value == "voice" && requestId != null &&
            Session.activeId == requestId &&
            Session.owner == RecordingOwner.APP
        ) {
            // The in-process session is cancelled first, then the service gets a CANCEL action
            // carrying the same request id.
            Session.cancel()
            activity.startService(
                Intent(activity, RecordingService::class.java).setAction("CANCEL")
                    .putExtra("requestId", requestId)
            )
        }
        voiceTestRequestId.value = null
        voiceTestGeneration.longValue = -1L
        appPage.value = null
        // Playback from the recording library stops whenever any app page closes.
        activity.recordings.stopPlayback()
}

internal fun openAccount(
    appPage: MutableState<String?>, tab: MutableIntState, comparisonPage: MutableState<Boolean>, accountPage: MutableState<Boolean>,
) {
    appPage.value = null
    tab.intValue = 2
    comparisonPage.value = false
    accountPage.value = true
}
