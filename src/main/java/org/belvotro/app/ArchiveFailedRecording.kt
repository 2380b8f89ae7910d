/*
 * Archives a recording whose processing failed, together with a JSON description of the run. It
 * checks twice that the recording is still current: once before building metadata and again after
 * saving. The metadata combines the recording options, the speech result or edit proposals, the
 * session state and the error code. The stored entry is passed to RecordingLibraryStore, and the
 * return value tells the caller whether saving failed while the recording was still current.
 */
package org.belvotro.app

import java.io.File
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

class ArchiveFailedRecording(
    private val options: RecordingOptions,
    private val result: VoiceResult?,
    private val edit: VoiceEditResult?,
    private val transcript: String?,
    private val errorCode: String?,
    private val service: RecordingService,
    private val owner: String,
    private val id: String,
    private val source: File,
) {
    // Returns true only when saving failed while the recording is still the current one.
    operator fun invoke(): Boolean {
        // If the recording is no longer current, nothing is built or saved.
        if (!RecordingService.archiveRecordingCurrent(id, service, owner)) return false
        // Fields that depend on the route are chosen from the options. For example, dictationMode
        // "realtime" gives stt_route "realtime" and a null stt_model. A blank model id in the
        // result falls back to options.modelId.
        val metadata = JSONObject()
            .put("app_version", BuildConfig.VERSION_NAME)
            .put("app_version_code", BuildConfig.VERSION_CODE)
            .put("mode", options.dictationMode)
            .put("operation", if (options.voiceEditTarget != null) "voice_edit" else options.writingMode)
            .put("model", result?.modelId?.ifBlank { null } ?: options.modelId)
            .put("configured_stt_model", options.sttModelId)
            .put("configured_realtime_stt_model", options.realtimeSttModel)
            .put(
                "stt_route",
                if (options.dictationMode == "realtime") "realtime" else if (options.voiceEditTarget != null) "voice_edit_default" else "selected",
            )
            .put("stt_model", if (options.dictationMode != "realtime" && options.voiceEditTarget == null) options.sttModelId else JSONObject.NULL)
            .put("locale", options.locale)
            .put("target_language", options.targetLanguage ?: JSONObject.NULL)
            .put("dictionary", JSONArray(options.dictionary))
            .put("tone_style", options.toneStyle)
            .put("tone_strength", options.toneStrength)
            .put("tone_examples", JSONArray(options.toneExamples))
            .put("finalization", Session.state.value.finalization)
            .put("source", Session.owner.name.lowercase())
            .put("transcript", result?.transcript ?: edit?.instruction ?: transcript)
            .put("result", result?.text ?: edit?.edits?.joinToString("\n") { "${it.old} → ${it.new}" } ?: "")
            .put("result_type", if (edit != null) "edit_proposals" else "text")
            .put("run_id", result?.runId ?: JSONObject.NULL)
            .put("error_code", errorCode ?: JSONObject.NULL)
            .put("created_at", Instant.now().toString())
            .apply { if (options.voiceEditTarget != null) put("edit_target", options.voiceEditTarget) }
        // Edit results add each proposal with its offsets and choice group, plus the blocked and
        // confirmation flags.
        edit?.let { result ->
            metadata.put(
                "edits",
                JSONArray(
                    result.edits.map {
                        JSONObject().put("start", it.start).put("end", it.end).put("old", it.old).put("new", it.new).put("choice_group", it.choiceGroup ?: JSONObject.NULL)
                    },
                ),
            ).put("blocked", result.blocked).put("requires_confirmation", result.confirmation)
        }
        return try {
            RecordingLibraryStore.save(service, owner, id, source, metadata)
            // The recording may stop being current while the save runs, so the entry just written
            // is deleted in that case.
            if (!RecordingService.archiveRecordingCurrent(id, service, owner)) {
                RecordingLibraryStore.delete(service, owner, setOf(id))
            }
            // A completed save, kept or deleted, reports false.
            false
        } catch (error: Exception) {
            // If saving throws, the result depends only on whether the recording is still current.
            RecordingService.archiveRecordingCurrent(id, service, owner)
        }
    }
}
