/*
 * Suspending MainActivity extension that runs connectSession with the given settings, the activity
 * itself and the three state holders.
 */
package org.belvotro.app

import androidx.compose.runtime.MutableState

private suspend fun MainActivity.connectJob(
    settings: AppSettings,
    connecting: MutableState<Boolean>,
    connected: MutableState<Boolean>,
    status: MutableState<String>
) = connectSession(settings, this, connecting, connected, status)
