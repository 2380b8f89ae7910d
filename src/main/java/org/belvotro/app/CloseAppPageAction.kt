/*
 * Bundles the activity and six Compose state holders into a no-argument callback. Each call hands
 * them, unchanged and in constructor order, to the top-level closeAppPage function.
 */
package org.belvotro.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

class CloseAppPageAction(
    private val activity: MainActivity,
    private val rewriteGeneration: MutableIntState,
    private val rewriteJob: MutableState<Job?>,
    private val busy: MutableState<Boolean>,
    private val appPage: MutableState<String?>,
    private val voiceTestRequestId: MutableState<String?>,
    private val voiceTestGeneration: MutableLongState,
) : () -> Unit {
    /**
     * The holders are passed by reference, so whatever closeAppPage writes to them is seen by
     * every reader of the same objects.
     */
    override fun invoke() {
        closeAppPage(
            activity,
            rewriteGeneration,
            rewriteJob,
            busy,
            appPage,
            voiceTestRequestId,
            voiceTestGeneration,
        )
    }
}
