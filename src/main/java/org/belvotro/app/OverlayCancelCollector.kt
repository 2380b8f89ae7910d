/*
 * When the flag is true, cancels editing and removes transient overlays and the realtime popup. A
 * visibility refresh follows every emission, whether true or false.
 */
package org.belvotro.app

import kotlinx.coroutines.flow.FlowCollector

class OverlayCancelCollector(
    private val service: VoiceAccessibilityService,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) {
            service.editController.cancel()
            service.removeTransientOverlays()
            service.removeRealtimePopup()
        }
        service.requestVisibilityRefresh()
    }
}
