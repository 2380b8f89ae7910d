package org.belvotro.app

import kotlinx.coroutines.flow.FlowCollector

/**
 * Redraws the writing panel from each emitted writing assist UI value.
 */
class WritingPanelCollector(
    private val service: VoiceAccessibilityService,
) : FlowCollector<WritingAssistUi> {
    override suspend fun emit(value: WritingAssistUi) {
        service.renderWritingPanel(value)
    }
}
