/*
 * Suspending callback that passes exactly the same captured values to connectSession as
 * ConnectAction does.
 */
package org.belvotro.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class ConnectAgainAction(
    private val settings: AppSettings,
    private val activity: MainActivity,
    private val connecting: MutableState<Boolean>,
    private val connected: MutableState<Boolean>,
    private val status: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The call suspends in place, so this returns only when connectSession finishes.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        connectSession(settings, activity, connecting, connected, status)
    }
}
