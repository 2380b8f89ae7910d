/*
 * Zero-argument callback that, each time it is invoked, passes its captured activity and Compose
 * state holders to closeAppPage unchanged and in constructor order. It keeps no state of its own
 * beyond those references.
 */
package org.belvotro.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

private class CloseAppPageAction16(
    private val activity: MainActivity,
    private val rewriteGeneration: MutableIntState,
    private val rewriteJob: MutableState<Job?>,
    private val busy: MutableState<Boolean>,
    private val appPage: MutableState<String?>,
    private val voiceTestRequestId: MutableState<String?>,
    private val voiceTestGeneration: MutableLongState,
) : () -> Unit {
    override fun invoke() = closeAppPage(
        activity,
        rewriteGeneration,
        rewriteJob,
        busy,
        appPage,
        voiceTestRequestId,
        voiceTestGeneration,
    )
}
