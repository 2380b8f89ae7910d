/*
 * Suspending callback over a CoroutineScope that forwards the captured settings, activity, and
 * connecting, connected and status states to connectSession.
 */
package org.belvotro.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class ConnectAction(
    private val settings: AppSettings,
    private val activity: MainActivity,
    private val connecting: MutableState<Boolean>,
    private val connected: MutableState<Boolean>,
    private val status: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Suspends until connectSession returns, so callers resume only afterwards.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        connectSession(settings, activity, connecting, connected, status)
    }
}
