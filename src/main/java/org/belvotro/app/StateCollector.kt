/*
 * Drives the service from each voice state emission. It clears the stale copy result and stores
 * the state, then feeds each controller and renders its panel. It then hides overlays while a
 * session is active and redraws the button and popup. For overlay-owned sessions it starts a
 * delayed insertion of a matching preview result. Errors are reported, and per-request fields are
 * reset on IDLE or ERROR.
 */
package org.belvotro.app

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

class StateCollector(
    private val service: VoiceAccessibilityService,
) : FlowCollector<VoiceState> {
    override suspend fun emit(value: VoiceState) {
        // && binds tighter than ||, so this clears on a new session starting or on an IDLE with no
        // result.
        if (value.stage == Stage.STARTING && Session.activeId != null ||
            value.stage == Stage.IDLE && value.result == null
        ) {
            service.copyResult = null
        }
        // Stored before rendering so that collectors reading lastState later see this state.
        service.lastState = value
        // Each controller receives the state before its panel renders, so the panel shows the
        // updated controller state.
        service.commandController.receive(value)
        service.renderCommandPanel(service.commandController.state.value, value)
        service.writingController.receive(value)
        service.renderWritingPanel(service.writingController.state.value)
        service.editController.receive(value)
        service.renderEditPanel(service.editController.state.value, value)
        if (value.stage in listOf(
                Stage.STARTING,
                Stage.RECORDING,
                Stage.PROCESSING,
                Stage.PREVIEW,
                Stage.INSERTING
            )
        ) {
            service.removeTransientOverlays()
        }
        service.renderButton(value.stage)
        service.refreshVisibility()
        service.renderRealtimePopup(value)
        // Auto-insertion only applies when the overlay owns the recording and the active session
        // is the one this service targeted.
        if (Session.owner == RecordingOwner.OVERLAY &&
            service.targetRequestId != null &&
            Session.activeId == service.targetRequestId
        ) {
            val inserted = value.result
            if (value.stage == Stage.PREVIEW && inserted != null &&
                inserted.requestId == service.targetRequestId
            ) {
                // A blank result finishes the session with a notice instead of inserting nothing.
                if (inserted.text.isBlank()) {
                    Session.finish(appText(R.string.ui_there_is_no_text_to_insert_d68c))
                } else if (service.copyRequest) {
                    service.finishWithNotice("", inserted)
                } else {
                    // Waits 150 ms, then rechecks that the same request is still active and in
                    // PREVIEW. A cancel or stage change in between skips the insert. The job is
                    // kept so IDLE or ERROR can cancel it.
                    service.insertion = service.scope.launch {
                        delay(150)
                        if (Session.activeId == inserted.requestId &&
                            Session.state.value.stage == Stage.PREVIEW
                        ) {
                            service.insert(inserted)
                        }
                    }
                }
            }
        }
        // An error after the session has ended, while a target request was pending, is reported
        // with its message and any partial result.
        if (value.stage == Stage.ERROR && service.targetRequestId != null && Session.activeId == null) {
            service.finishWithNotice(
                value.message,
                value.result
            )
        }
        // Per-request fields are reset once the session ends or fails.
        if (value.stage == Stage.IDLE || value.stage == Stage.ERROR) {
            service.insertion?.cancel()
            service.target = null
            service.targetRequestId = null
            service.invalidated = false
            service.copyRequest = false
        }
        service.requestVisibilityRefresh()
    }
}
