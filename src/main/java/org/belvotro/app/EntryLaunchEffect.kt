/*
 * Serves as a suspending effect body that branches on the current entry page each time it runs.
 * The home page checks for updates and connects a session. Every other page abandons the rewrite
 * and connection state through the generation counter, job and flags that the caller shares. The
 * consent page may also load the account.
 */
package org.belvotro.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/** Reacts to the entry page: finishes the intro, connects on home, otherwise drops local rewrite and connection state. */
internal class EntryLaunchEffect(
    private val settings: AppSettings,
    private val activity: MainActivity,
    private val entry: State<EntryPage>,
    private val connecting: MutableState<Boolean>,
    private val connected: MutableState<Boolean>,
    private val status: MutableState<String>,
    private val rewriteGeneration: MutableIntState,
    private val rewriteJob: MutableState<Job?>,
    private val busy: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // INTRO is not HOME, so an intro entry completes the intro and then also runs the reset
        // branch below.
        if (entry.value == EntryPage.INTRO) AppEntry.completeIntro(settings)
        if (entry.value == EntryPage.HOME) {
            activity.updater.checkOnOpen()
            connectSession(settings, activity, connecting, connected, status)
        } else {
            // Away from home: abandon any in-flight rewrite and reset the connection state.
            rewriteGeneration.intValue = rewriteGeneration.intValue + 1
            // The job is cancelled before its reference is cleared, so a running rewrite is not
            // left unreachable.
            rewriteJob.value?.cancel()
            rewriteJob.value = null
            busy.value = false
            connected.value = false
            connecting.value = false
            activity.modelLab.resetForAccountChange()
        }
        // This check is separate from the branch above, so CONSENT both resets state and may load.
        // The busy guard skips loading while the account state is flagged busy.
        if (entry.value == EntryPage.CONSENT && activity.account.state.value.let { !it.busy }) {
            activity.account.load()
        }
    }
}
