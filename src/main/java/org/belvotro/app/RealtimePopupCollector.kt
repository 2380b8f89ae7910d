/*
 * Ignores the emitted flag and redraws the realtime popup from the service's stored last state.
 */
package org.belvotro.app

import kotlinx.coroutines.flow.FlowCollector

class RealtimePopupCollector(
    private val service: VoiceAccessibilityService,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        service.renderRealtimePopup(service.lastState)
        service.requestVisibilityRefresh()
    }
}
