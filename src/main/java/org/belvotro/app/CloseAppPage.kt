/*
 * Adapts closeAppPage to a no-argument callback by capturing the activity and the rewrite, busy,
 * page and voice-test state holders it needs. Each call forwards the same captured holders, so
 * closeAppPage reads and writes the caller's live state.
 */
package org.belvotro.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

private class CloseAppPage(
    private val activity: MainActivity,
    private val rewriteGeneration: MutableIntState,
    private val rewriteJob: MutableState<Job?>,
    private val busy: MutableState<Boolean>,
    private val appPage: MutableState<String?>,
    private val voiceTestRequestId: MutableState<String?>,
    private val voiceTestGeneration: MutableLongState,
) : Function0<Unit> {
    override operator fun invoke() {
        // The argument order must match closeAppPage's parameters, because appPage and
        // voiceTestRequestId share a type and a swap would still compile.
        closeAppPage(
            activity,
            rewriteGeneration,
            rewriteJob,
            busy,
            appPage,
            voiceTestRequestId,
            voiceTestGeneration,
        )
        return Unit
    }
}
