/*
 * Receives each command UI value and redraws the command panel, then the edit panel, both against
 * the current session state.
 */
package org.belvotro.app

import kotlinx.coroutines.flow.FlowCollector

class CommandPanelCollector(
    private val service: VoiceAccessibilityService,
) : FlowCollector<CommandUi> {
    override suspend fun emit(value: CommandUi) {
        service.renderCommandPanel(value, Session.state.value)
        service.renderEditPanel(service.editController.state.value, Session.state.value)
    }
}
