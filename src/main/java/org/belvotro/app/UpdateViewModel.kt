/*
 * Runs an in-app update flow and publishes each step as an UpdateState through a StateFlow. A
 * check fetches the latest release and compares its code with BuildConfig.VERSION_CODE, and a
 * download reports progress into the state and keeps the resulting file for installIntent. The UI
 * then reports the permission, installer and failure steps back through the stage setters. Only
 * one coroutine job runs at a time, because check and download return early while it is active. A
 * separate boolean flow asks the UI to show a notice.
 */
package org.belvotro.app

import android.app.Application
import android.content.Intent
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class UpdateViewModel(application: Application) : AndroidViewModel(application) {
    private val client = AppUpdater(application)
    private val mutable = MutableStateFlow(UpdateState())
    val state: StateFlow<UpdateState> = mutable.asStateFlow()

    private val notice = MutableStateFlow(false)
    val noticeRequested: StateFlow<Boolean> = notice.asStateFlow()

    private var job: Job? = null
    private var downloaded: File? = null
    /**
     * Elapsed-realtime timestamp of the last automatic check, used for the five-minute throttle;
     * it stays null until the first one.
     */
    private var lastAutomaticCheck: Long? = null
    /**
     * Release code the user dismissed: later automatic checks for the same code do not raise the
     * notice, but a higher code does.
     */
    private var dismissedCode: Long? = null
    /**
     * When set, this supplies the release in place of client.latest().
     */
    internal var latestOverride: (suspend () -> AppRelease?)? = null

    /**
     * Starts an automatic check at most once every five minutes, and only
     * while no job is running; manual checks are unaffected.
     */
    fun checkOnOpen() {
        val current = job
        if (current != null && current.isActive) return
        // Any other stage, such as CHECKING or DOWNLOADING, skips the automatic check so it cannot
        // overwrite a step in progress.
        if (mutable.value.stage !in listOf(UpdateStage.IDLE, UpdateStage.CURRENT, UpdateStage.AVAILABLE, UpdateStage.ERROR)) return
        val now = SystemClock.elapsedRealtime()
        val earlier = lastAutomaticCheck
        // Example: last check at 1,000,000 ms and now 1,200,000 gives a gap of 200,000, which is
        // under 300,000, so the check is skipped; at 1,300,000 it runs.
        if (earlier != null && now - earlier < 300_000L) return
        lastAutomaticCheck = now
        check(automatic = true)
    }

    fun dismissNotice() {
        dismissedCode = mutable.value.release?.code
        notice.value = false
    }

    fun check() = check(automatic = false)

    private fun check(automatic: Boolean) {
        if (job?.isActive == true) return
        // installIntent returns null until a new download completes.
        downloaded = null
        job = viewModelScope.launch {
            notice.value = false
            // Automatic checks keep the current state visible until a result arrives.
            if (!automatic) mutable.value = UpdateState(UpdateStage.CHECKING, appText(R.string.ui_checking_for_updates_d6c4))
            try {
                val release = latestOverride?.invoke() ?: client.latest()
                // Example: release code 42 against VERSION_CODE 41 gives AVAILABLE carrying the
                // release; an equal or lower code gives CURRENT with no release.
                mutable.value = if (release.code > BuildConfig.VERSION_CODE) {
                    UpdateState(UpdateStage.AVAILABLE, appText(R.string.ui_version_is_available_cc90, release.name), release)
                } else {
                    UpdateState(UpdateStage.CURRENT, appText(R.string.ui_you_are_up_to_date_ee0b))
                }
                notice.value = automatic &&
                    release.code > BuildConfig.VERSION_CODE &&
                    dismissedCode != release.code
            } catch (cancelled: CancellationException) {
                // Cancellation is rethrown so it is not reported as ERROR.
                throw cancelled
            } catch (error: Exception) {
                // This throws if the job was cancelled meanwhile, so the message set by cancel is
                // not replaced.
                ensureActive()
                mutable.value = UpdateState(UpdateStage.ERROR, updateError(error))
            }
        }
    }

    fun download() {
        if (job?.isActive == true) return
        val release = mutable.value.release ?: return
        // Starting a download also suppresses the notice for this release code.
        dismissNotice()
        job = viewModelScope.launch {
            mutable.value = UpdateState(
                UpdateStage.DOWNLOADING,
                appText(R.string.ui_downloading_the_update_4750),
                release
            )
            try {
                // The callback changes only progress, leaving stage, message and release as set
                // above.
                downloaded = client.download(release) { progress ->
                    mutable.update { it.copy(progress = progress) }
                }
                mutable.value = UpdateState(
                    UpdateStage.READY,
                    appText(R.string.ui_update_file_verified_c1fb),
                    release,
                    100
                )
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                ensureActive()
                mutable.value = UpdateState(UpdateStage.ERROR, updateError(error))
            }
        }
    }

    fun awaitingPermission() {
        mutable.update {
            it.copy(
                stage = UpdateStage.PERMISSION,
                message = appText(
                    R.string
                        .ui_enable_allow_from_this_source_for_belvotro_then_retur_2691
                )
            )
        }
    }

    fun openedInstaller() {
        mutable.update {
            it.copy(
                stage = UpdateStage.INSTALLER,
                message = appText(
                    R.string
                        .ui_confirm_the_update_on_the_installation_screen_f78e
                )
            )
        }
    }

    fun installFailed() {
        mutable.update {
            it.copy(
                stage = UpdateStage.ERROR,
                message = appText(
                    R.string
                        .ui_could_not_open_the_installation_screen_please_retry_f1fc
                )
            )
        }
    }

    /**
     * This is null unless a download has finished since the last check.
     */
    fun installIntent(): Intent? = downloaded?.let(client::installer)

    fun retryInstall() {
        val file = downloaded
        // An existing file returns the state to READY without fetching again; otherwise download
        // runs, which does nothing once the state has no release.
        if (file?.exists() == true) {
            mutable.update { it.copy(stage = UpdateStage.READY) }
        } else {
            download()
        }
    }

    fun cancel() {
        // AVAILABLE is set even when nothing was running, and the release already in the state is
        // kept.
        job?.cancel()
        client.cancel()
        notice.value = false
        mutable.update {
            it.copy(
                stage = UpdateStage.AVAILABLE,
                message = appText(R.string.ui_download_canceled_b679),
                progress = 0
            )
        }
    }

    override fun onCleared() {
        // The client is cancelled here because only the job, not the client, belongs to
        // viewModelScope.
        client.cancel()
        super.onCleared()
    }
}
