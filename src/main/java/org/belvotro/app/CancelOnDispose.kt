/*
 * Compose effect cleanup that cancels the audio first, then runs the general cancel.
 */
package org.belvotro.app

import androidx.compose.runtime.DisposableEffectResult

internal class CancelOnDispose(private val cancelAudio: () -> Unit, private val cancel: () -> Unit) : DisposableEffectResult {
    override fun dispose() {
        cancelAudio()
        cancel()
    }
}
