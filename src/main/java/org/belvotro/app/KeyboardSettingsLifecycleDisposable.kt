package org.belvotro.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

internal class KeyboardSettingsLifecycleDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Removes the resume observer when the card leaves composition or the lifecycle owner changes.
     */
    override fun dispose() {
        lifecycle.removeObserver(observer)
    }
}
