package org.belvotro.app

import android.database.ContentObserver
import android.os.Handler

import androidx.compose.runtime.MutableIntState

// Bumps the counter on every settings change so the keyboard status is read again.
internal class KeyboardSettingsObserver(
    private val resumed: MutableIntState,
    handler: Handler,
) : ContentObserver(handler) {
    /**
     * selfChange is ignored, so every change triggers a re-read, including ones this app causes.
     */
    override fun onChange(selfChange: Boolean) {
        resumed.intValue += 1
    }
}
