/*
 * Collects entry pages and, whenever the settings no longer allow app entry, stops the
 * conversation and clears its turns.
 */
package org.belvotro.app

import kotlinx.coroutines.flow.FlowCollector

internal class ConversationViewModelEntryCollector(private val viewModel: ConversationViewModel) : FlowCollector<EntryPage> {
    override suspend fun emit(value: EntryPage) {
        if (!AppEntry.allowed(viewModel.settings)) {
            viewModel.stop()
            viewModel.update { it.copy(turns = emptyList()) }
        }
    }
}
