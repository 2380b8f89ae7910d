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
    override fun dispose() = prefs.unregisterOnSharedPreferenceChangeListener(listener)
}
