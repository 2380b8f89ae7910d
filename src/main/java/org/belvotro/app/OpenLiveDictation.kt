/*
 * Checks the server's realtime dictation mode, publishes its finalizations through the caller's
 * Ref, opens the live client, then sets continuous preview on the session if that session is still
 * active.
 */
package org.belvotro.app

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun RecordingService.openLiveDictation(
    capabilityClient: ApiClient,
    endpointFinalizations: Ref.ObjectRef<Set<String>>,
    selected: String,
    options: RecordingOptions,
    client: LiveDictationClient,
    id: String,
) {
    val mode = capabilityClient.dictationModes().firstOrNull { candidate -> candidate.id == "realtime" }
        ?: throw ApiFailure("realtime_unavailable")
    if (!mode.entitled) throw ApiFailure("plan_required")
    if (!mode.available) throw ApiFailure("realtime_unavailable")
    endpointFinalizations.element = mode.finalizations
    // Selecting raw fails when the endpoint lacks a raw finalization, or when a plain dictation
    // (no command, no edit target) cannot start with a finalization.
    if (
        selected == "raw" &&
        (
            "raw" !in mode.finalizations ||
                (
                    !options.command && options.voiceEditTarget == null &&
                        !mode.startFinalization
                )
            )
    ) {
        throw ApiFailure("dictation_update_required")
    }
    // Preview is left off for cursor input, voice edits and commands, even when the mode offers
    // it.
    val previewRequired = mode.continuousPreview &&
        !options.realtimeCursorInput &&
        options.voiceEditTarget == null &&
        !options.command
    // The first flag re-reads the Ref written above, so it follows mode.finalizations.
    client.open(
        "raw" in endpointFinalizations.element,
        previewRequired,
        false,
        selected.takeIf { mode.startFinalization },
        true,
    )
    // Only a session that is still active gets the preview flag.
    withContext(Dispatchers.Main.immediate) {
        if (Session.activeId == id) {
            Session.update(Session.state.value.copy(continuous = previewRequired))
        }
    }
}
