/*
 * Holds the choices that shape one recording, from speech-to-text and edit models to tone,
 * writing-assist and command flags. The companion `from` fills it from `AppSettings`, and every
 * parameter it omits keeps its default. `effectiveFinalization` then picks the finalization step
 * based on `targetLanguage`.
 */
package org.belvotro.app

/**
 * `editModelId` defaults to the `modelId` passed in the same call, because Kotlin defaults may
 * read earlier parameters. Being a data class, it can be varied per session with `copy` instead of
 * rebuilding from settings.
 */
data class RecordingOptions(
    val modelId: String,
    val locale: String,
    val targetLanguage: String?,
    val recordHistory: Boolean,
    val dictionary: List<String>,
    val writingMode: String = "cleanup",
    val toneStyle: String = "friendly",
    val toneStrength: Int = 2,
    val toneExamples: List<String> = emptyList(),
    val dictationMode: String = "standard",
    val realtimeCursorInput: Boolean = false,
    val voiceEditTarget: String? = null,
    val sttModelId: String = "whisper",
    val realtimeSttModel: String = "gpt-live-transcribe",
    val saveTestRecording: Boolean = false,
    val recordingLibraryOwner: String? = null,
    val editModelId: String = modelId,
    val inputReasoningEffort: String? = null,
    val editReasoningEffort: String? = null,
    val command: Boolean = false,
    val commandTarget: String = "",
    val commandReference: String = "",
    val writingAssist: Boolean = false,
    val writingTarget: String = "",
    val writingPurpose: String = "auto",
    val writingPrevious: String = "",
    val writingRequirements: List<String> = emptyList(),
    val writingVersion: Int = 1,
    val targetScope: String = "none",
    val finalization: String = "cleanup",
    val practice: Boolean = false,
    val continuation: Boolean = false,
    val replacements: List<String> = emptyList(),
    val useContext: Boolean = false,
    val contextText: String? = null,
    val preferRaw: Boolean = false,
    val autoInsert: Boolean = false,
    val textOnly: Boolean = false,
    val keepAlive: Boolean = false
) {
    // Translation always gets cleanup. For example, `targetLanguage` "de" with `finalization`
    // "raw" yields "cleanup", while a null `targetLanguage` returns `finalization` unchanged.
    val effectiveFinalization: String
        get() = if (targetLanguage != null) "cleanup" else finalization

    companion object {
        /**
         * `inputAiCleanupEnabled` gates two fields together: when true, the settings'
         * `writingMode` and "cleanup" finalization are used; when false, `writingMode` becomes
         * "cleanup" and `finalization` becomes "raw". Command, writing-assist, practice and
         * context fields are not set here, so they stay at their defaults.
         */
        fun from(settings: AppSettings) = RecordingOptions(
            modelId = settings.modelId,
            locale = settings.locale,
            targetLanguage = settings.targetLanguage,
            recordHistory = settings.recordHistory,
            dictionary = settings.words(),
            writingMode = if (settings.inputAiCleanupEnabled) settings.writingMode else "cleanup",
            toneStyle = settings.toneStyle,
            toneStrength = settings.toneStrength,
            toneExamples = settings.styleExamples(),
            dictationMode = settings.dictationMode,
            realtimeCursorInput = settings.realtimeCursorInput,
            sttModelId = settings.sttModelId,
            realtimeSttModel = settings.realtimeSttModel,
            saveTestRecording = settings.saveTestRecordings,
            recordingLibraryOwner = settings.recordingLibraryOwner,
            editModelId = settings.editModelId,
            inputReasoningEffort = settings.inputReasoningEffort,
            editReasoningEffort = settings.editReasoningEffort,
            finalization = if (settings.inputAiCleanupEnabled) "cleanup" else "raw"
        )
    }
}
