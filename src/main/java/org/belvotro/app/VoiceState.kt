/*
 * Immutable snapshot of a voice session: its stage and message, the live partial transcript, the
 * recording start time and finalization settings, plus optional results for dictation, draft,
 * edit, command and writing assistance. Defaults describe an idle state with no results, and the
 * default message and cleanup label are looked up through appText.
 */
package org.belvotro.app

data class VoiceState(
    val stage: Stage = Stage.IDLE,
    val message: String = appText(R.string.ui_speak_it_write_it_15d6),
    val result: VoiceResult? = null,
    val partial: String = "",
    val realtime: Boolean = false,
    val finalization: String = "cleanup",
    val rawAvailable: Boolean = false,
    val recordingStartedAt: Long = 0,
    val finalizationFrozen: Boolean = false,
    val cleanupLabel: String = appText(R.string.dictation_finalization_cleanup),
    val draft: VoiceResult? = null,
    val draftStatus: String? = null,
    val continuous: Boolean = false,
    val editResult: VoiceEditResult? = null,
    val commandResult: CommandResult? = null,
    val writingResult: WritingAssistResult? = null,
)
