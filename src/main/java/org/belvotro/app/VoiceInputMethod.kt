/*
 * Receives input lifecycle and selection callbacks for the accessibility service. Starting or
 * finishing input cancels editing and closes writing, then replaces the connection token and bumps
 * the editor epoch. Selection updates notify the controllers, track composing state, and may mark
 * the recording target invalidated. These callbacks can arrive before the service sets its
 * controllers, so each controller read goes through initialized.
 */
package org.belvotro.app

import android.accessibilityservice.InputMethod
import android.view.inputmethod.EditorInfo

class VoiceInputMethod(
    private val service: VoiceAccessibilityService,
) : InputMethod(service) {
    override fun onStartInput(attribute: EditorInfo, restarting: Boolean) {
        initialized { service.editController }?.cancel()
        initialized { service.writingController }?.close()
        // A new object has an identity distinct from every earlier token, so holders of the old
        // token can detect the connection change.
        service.editConnectionToken = Any()
        service.invalidateInputConnection()
        // The epoch increments on both start and finish, so any state keyed to an earlier epoch no
        // longer matches.
        service.editorEpoch += 1
        service.composing = false
        service.requestVisibilityRefresh()
    }

    override fun onFinishInput() {
        initialized { service.editController }?.cancel()
        initialized { service.writingController }?.close()
        service.editConnectionToken = Any()
        service.invalidateInputConnection()
        service.editorEpoch += 1
        service.composing = false
        service.requestVisibilityRefresh()
    }

    override fun onUpdateSelection(
        oldSelStart: Int,
        oldSelEnd: Int,
        newSelStart: Int,
        newSelEnd: Int,
        candidatesStart: Int,
        candidatesEnd: Int,
    ) {
        initialized { service.commandController }?.changed()
        initialized { service.editController }?.selectionChanged(newSelStart, newSelEnd)
        // Composing only when the candidate span is non-empty: (-1,-1) gives false, (5,5) gives
        // false, and (3,7) gives true.
        service.composing = candidatesStart >= 0 && candidatesEnd > candidatesStart
        val active = service.target
        // While a session with a target is in progress (INSERTING excluded), focus moving to a
        // different editor in another package invalidates the target.
        if (active != null &&
            service.lastState.stage in listOf(
                Stage.STARTING,
                Stage.RECORDING,
                Stage.PROCESSING,
                Stage.PREVIEW
            )
        ) {
            val current = service.snapshot()
            if (current != null &&
                current.packageName != service.packageName &&
                current != active
            ) {
                service.invalidated = true
            }
        }
        service.requestVisibilityRefresh()
    }

    // The controllers are lateinit; this yields null until the service has set them.
    private inline fun <T : Any> initialized(read: () -> T): T? =
        try {
            read()
        } catch (e: UninitializedPropertyAccessException) {
            null
        }
}
