/*
 * Redraws the edit panel for each emitted edit UI value, paired with the current session state.
 */
package org.belvotro.app

import kotlinx.coroutines.flow.FlowCollector

class EditPanelCollector(
    private val service: VoiceAccessibilityService,
) : FlowCollector<VoiceEditUi> {
    override suspend fun emit(value: VoiceEditUi) {
        service.renderEditPanel(value, Session.state.value)
    }
}
