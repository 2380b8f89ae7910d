package org.belvotro.app

import android.content.Context

import androidx.compose.runtime.DisposableEffectResult

internal class KeyboardSettingsObserverDisposable(
    private val context: Context,
    private val observer: KeyboardSettingsObserver,
) : DisposableEffectResult {
    /**
     * Unregistering stops the resolver from holding the observer and its counter after the card is
     * gone.
     */
    override fun dispose() {
        context.contentResolver.unregisterContentObserver(observer)
    }
}
