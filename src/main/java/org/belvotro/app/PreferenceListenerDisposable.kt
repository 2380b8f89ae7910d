package org.belvotro.app

import android.content.SharedPreferences
import androidx.compose.runtime.DisposableEffectResult

// Unregisters the preference listener when the effect leaves the composition.
class PreferenceListenerDisposable(
    private val prefs: SharedPreferences,
    private val listener: SharedPreferences.OnSharedPreferenceChangeListener
) : DisposableEffectResult {
    /**
     * Unregistering here keeps the listener from firing after leaving composition and from keeping
     * the preferences holder referencing it.
     */
    override fun dispose() {
        prefs.unregisterOnSharedPreferenceChangeListener(listener)
    }
}
