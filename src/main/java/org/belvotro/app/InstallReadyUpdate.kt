package org.belvotro.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

/**
 * Effect that clears the download prompt once an update passes the download stage, and installs a
 * ready package when nothing active would be interrupted.
 */
internal class InstallReadyUpdate(
    private val onboardingActive: Boolean,
    private val activity: MainActivity,
    private val update: State<UpdateState>,
    private val promptedDownload: MutableState<Boolean>,
    private val accountState: State<AccountState>,
    private val conversationActive: State<Boolean>,
    private val lab: State<ModelLabState>,
    private val busy: MutableState<Boolean>,
    private val voiceState: State<VoiceState>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Once the update is past the download step, the download prompt is cleared.
        if (update.value.stage in setOf(UpdateStage.READY, UpdateStage.PERMISSION, UpdateStage.INSTALLER, UpdateStage.CURRENT)) {
            promptedDownload.value = false
        }
        // A ready package installs only outside active user work.
        val interruptsUser = accountState.value.busy ||
            conversationActive.value ||
            lab.value.run { comparing || voting || audioBusy } ||
            busy.value ||
            voiceState.value.stage in setOf(Stage.STARTING, Stage.RECORDING, Stage.PROCESSING, Stage.INSERTING)
        // Onboarding blocks installing even when the package is ready and the user is idle. The
        // updater's own stage is read, so an install the screen's prompt already began is not repeated.
        if (!onboardingActive && activity.updater.state.value.stage == UpdateStage.READY && !interruptsUser) {
            activity.installDownloadedUpdate()
        }
    }
}
