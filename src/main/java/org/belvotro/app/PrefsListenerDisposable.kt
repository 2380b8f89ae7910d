/*
 * Returned from a DisposableEffect so that leaving the composition unregisters the listener from
 * its SharedPreferences.
 */
package org.belvotro.app

import android.content.SharedPreferences
import androidx.compose.runtime.DisposableEffectResult

internal class PrefsListenerDisposable(
    private val prefs: SharedPreferences,
    private val listener: SharedPreferences.OnSharedPreferenceChangeListener,
) : DisposableEffectResult {
    /**
     * Without this the preferences keep calling the listener after the effect has left the
     * composition.
     */
    override fun dispose() {
        prefs.unregisterOnSharedPreferenceChangeListener(listener)
    }
}
