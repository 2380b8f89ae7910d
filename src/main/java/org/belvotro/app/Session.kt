/*
 * Holds one process-wide voice session whose state observers read as a StateFlow, while callers
 * drive it through plain method calls. begin starts a session: it gives it a fresh id, bumps the
 * generation counter and derives options from settings. Mode methods then rewrite those options in
 * place and copy small changes into the published VoiceState. freezeFinalization locks the raw or
 * cleanup choice, and selectFinalization is ignored once a session is active or frozen. cancel,
 * finish and error each clear the id, the frozen choice, automatic insertion and options; cancel
 * resets the state fully, while finish and error keep parts of it.
 */
package org.belvotro.app

import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object Session {
  /**
   * Only Session writes this flow; everyone else gets the read-only view below.
   */
  private val mutable = MutableStateFlow(VoiceState())
  val state: StateFlow<VoiceState> = mutable.asStateFlow()
  /**
   * Set by begin and cleared by each ending method; volatile so other threads see the latest
   * value.
   */
  @Volatile var activeId: String? = null
  /**
   * Counts begun sessions and is never reset here, so an older session's number differs from the
   * current one.
   */
  @Volatile var generation = 0L
    private set
  var options: RecordingOptions? = null
    private set
  var automaticInsertion = false
    private set
  var owner = RecordingOwner.APP
    private set
  /**
   * The frozen finalization; null until freezeFinalization runs, and reset by begin and by each
   * ending method.
   */
  private var stopSelection: String? = null

  fun begin(
    settings: AppSettings? = null,
    automaticInsertion: Boolean = false,
    owner: RecordingOwner = RecordingOwner.APP
  ): String {
    DictationDiagnostics.begin()
    this.owner = owner
    stopSelection = null
    // With no settings, options stays null, and every later options?.copy leaves it null, so mode
    // methods change only the displayed state.
    options = settings?.let(RecordingOptions::from)
    this.automaticInsertion = automaticInsertion
    generation += 1
    val id = UUID.randomUUID().toString()
    activeId = id
    // When options is null, cleanup is false, because null never equals "cleanup", so the label
    // comes from writingOperationLabel("cleanup", null); writingMode cleanup with targetLanguage
    // "ko" also takes that branch.
    val cleanup = options?.writingMode == "cleanup" && options?.targetLanguage == null
    mutable.value =
      VoiceState(
        Stage.STARTING,
        appText(R.string.ui_preparing_recording_02cd),
        realtime = options?.dictationMode == "realtime",
        finalization = options?.effectiveFinalization ?: "cleanup",
        cleanupLabel = if (cleanup) appText(R.string.dictation_finalization_cleanup) else writingOperationLabel(
          options?.writingMode ?: "cleanup",
          options?.targetLanguage
        )
      )
    return id
  }

  fun practice() {
    // Strips language, dictionary, replacements and context so practice runs on bare audio with
    // raw finalization.
    options = options?.copy(
      locale = "auto",
      targetLanguage = null,
      continuation = false,
      dictionary = emptyList(),
      writingMode = "cleanup",
      replacements = emptyList(),
      useContext = false,
      contextText = null,
      finalization = "raw",
      practice = true
    )
    mutable.value = mutable.value.copy(finalization = "raw")
  }

  fun voiceEdit(target: String, targetScope: String = "selection") {
    // A failed require throws IllegalArgumentException before options or state change; an empty
    // target or one over 8000 characters is rejected.
    require(target.isNotEmpty() && target.length <= 8000)
    options = options?.copy(
      writingMode = "cleanup",
      targetLanguage = null,
      continuation = false,
      preferRaw = false,
      voiceEditTarget = target,
      useContext = false,
      targetScope = targetScope,
      finalization = "raw"
    )
    mutable.value = mutable.value.copy(
      message = appText(R.string.voice_edit_preparing),
      finalization = "raw"
    )
  }

  fun command(target: String = "", reference: String = "", scope: String = "none") {
    // Unlike voiceEdit, an empty target is accepted here.
    require(target.length <= 8000 && reference.length <= 8000)
    automaticInsertion = false
    options = options?.copy(writingMode = "cleanup", targetLanguage = null, continuation = false, preferRaw = false, voiceEditTarget = null, useContext = false, command = true, commandTarget = target, commandReference = reference, targetScope = scope, finalization = "raw")
    mutable.value = mutable.value.copy(message = "음성 명령 준비 중", finalization = "raw")
  }

  fun writingAssist(
    target: String,
    purpose: String = "auto",
    previous: String = "",
    requirements: List<String> = emptyList(),
    version: Int = 1,
    targetScope: String = "caret"
  ) {
    require(target.length <= 8000 && previous.length <= 8000 && purpose in setOf("auto", "create", "revise", "followup"))
    automaticInsertion = false
    options = options?.copy(
      targetLanguage = null,
      continuation = false,
      dictationMode = "standard",
      preferRaw = false,
      voiceEditTarget = null,
      useContext = false,
      command = false,
      writingAssist = true,
      writingTarget = target,
      writingPurpose = purpose,
      writingPrevious = previous,
      writingRequirements = requirements,
      writingVersion = version,
      targetScope = targetScope,
      finalization = "raw"
    )
    mutable.value = mutable.value.copy(message = "AI 글쓰기 준비 중", realtime = false, finalization = "raw")
  }

  fun keyboardOptions(language: String? = null) {
    require(language == null || language in listOf("original", "ko", "en", "ja"))
    // Does nothing unless the keyboard owns the recording.
    if (owner != RecordingOwner.KEYBOARD) return
    // "original" clears the translation target; null keeps the current one.
    options = options?.copy(
      targetLanguage = when {
        language == null -> options?.targetLanguage
        language == "original" -> null
        else -> language
      },
      writingMode = if (language == null && options?.targetLanguage == null) {
        options?.writingMode ?: "cleanup"
      } else {
        "cleanup"
      },
      preferRaw = false
    )
    mutable.value = mutable.value.copy(
      finalization = options?.effectiveFinalization ?: "cleanup",
      cleanupLabel = writingOperationLabel(
        options?.writingMode ?: "cleanup",
        options?.targetLanguage
      )
    )
  }

  fun quickDictation(language: String? = null, writingProfile: Pair<String, String>? = null) {
    require(language == null || language in setOf("ko", "en", "ja"))
    // The writing profile overrides model and effort only without a language; with "en" and a
    // profile, the current model stays.
    options = options?.let { current -> current.copy(
      targetLanguage = language,
      writingMode = "cleanup",
      modelId = if (writingProfile != null && language == null) writingProfile.first else current.modelId,
      inputReasoningEffort = if (writingProfile != null && language == null) writingProfile.second else current.inputReasoningEffort,
      voiceEditTarget = null,
      command = false,
      writingAssist = false
    ) }
    mutable.value = mutable.value.copy(
      finalization = options?.effectiveFinalization ?: "cleanup",
      cleanupLabel = writingOperationLabel("cleanup", language)
    )
  }

  fun rawCapability(available: Boolean) {
    // Without session options the state is left unchanged.
    val current = options ?: return
    mutable.value = mutable.value.copy(
      rawAvailable = available && current.writingMode == "cleanup" && current.targetLanguage == null
    )
  }

  fun selectFinalization(settings: AppSettings, value: String) {
    require(value in listOf("raw", "cleanup"))
    // Ignored while a session is active or after the choice is frozen; otherwise it stores the
    // value in settings and shows it.
    if (activeId != null || stopSelection != null) return
    settings.realtimeFinalization = value
    mutable.value = mutable.value.copy(finalization = value)
  }

  fun freezeFinalization(): String {
    // The first call fixes the finalization; later calls return the same value.
    val frozen = stopSelection
    if (frozen != null) return frozen
    // Prefers the options' effective value and falls back to the displayed one when options is
    // null.
    val selected = options?.effectiveFinalization ?: mutable.value.finalization
    stopSelection = selected
    mutable.value = mutable.value.copy(
      finalization = selected,
      finalizationFrozen = true
    )
    return selected
  }

  /**
   * Replaces the whole state without touching id, options or the frozen choice.
   */
  fun update(state: VoiceState) {
    mutable.value = state
  }

  fun cancel() {
    activeId = null
    stopSelection = null
    automaticInsertion = false
    options = null
    mutable.value = VoiceState()
  }
  fun finish(message: String, result: VoiceResult? = null) {
    activeId = null
    stopSelection = null
    automaticInsertion = false
    options = null
    mutable.value =
      mutable.value.copy(
        stage = Stage.IDLE,
        message = message,
        result = result,
        partial = result?.transcript ?: mutable.value.partial,
        commandResult = null,
        writingResult = null,
        draft = null
      )
  }
  fun error(message: String) {
    activeId = null
    stopSelection = null
    automaticInsertion = false
    options = null
    mutable.value =
      mutable.value.copy(
        stage = Stage.ERROR,
        message = message,
        result = null,
        commandResult = null,
        writingResult = null,
        draft = null
      )
  }
}
