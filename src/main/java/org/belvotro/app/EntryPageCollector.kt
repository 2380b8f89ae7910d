/*
 * On each entry page emission, refreshes writing support first. If AppEntry no longer allows the
 * current settings, it tears down editing, writing, any pending insertion and the target, and
 * removes every overlay.
 */
package org.belvotro.app

import kotlinx.coroutines.flow.FlowCollector

class EntryPageCollector(private val service: VoiceAccessibilityService) : FlowCollector<EntryPage> {
    override suspend fun emit(value: EntryPage) {
        service.refreshWritingSupport()
        val settings = AppSettings(service)
        if (!AppEntry.allowed(settings)) {
            service.editController.cancel()
            service.writingController.close()
            // The safe call skips cancelling when no insertion job exists.
            service.insertion?.cancel()
            service.target = null
            service.targetRequestId = null
            service.removeTransientOverlays()
            service.removeRealtimePopup()
            service.removeBubble()
        }
        // Runs whether or not access was allowed.
        service.requestVisibilityRefresh()
    }
}
