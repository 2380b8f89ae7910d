/*
 * Runs a two-language conversation screen: a ConversationViewModel listens and translates, and a
 * TextToSpeech engine reads translated turns aloud. A start must pass checks on the two languages,
 * on any running voice-input Session, and on microphone permission. If permission must be asked
 * first, the start is kept in requestedStart, survives recreation through the saved bundle, and
 * resumes from the permission callback. Each playback is tagged with a random utterance id in
 * playbackId. speak pauses the conversation, and either finishPlayback or stopPlayback clears the
 * id and lets it resume. Whenever AppEntry stops allowing access, the activity stops everything
 * and hands over to MainActivity.
 */
package org.belvotro.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.util.Locale
import java.util.UUID

class ConversationActivity : ComponentActivity() {
  private lateinit var settings: AppSettings
  /**
   * Both view models come from this activity's ViewModelProvider, so they outlive configuration
   * changes while the plain fields below are rebuilt.
   */
  private val modelLab by lazy {
    ViewModelProvider(this)[ModelLabViewModel::class.java]
  }
  private val conversation by lazy {
    ViewModelProvider(this)[ConversationViewModel::class.java]
  }
  /**
   * Null until onCreate passes the entry gate, and null again after onDestroy shuts the engine
   * down, so every use goes through a null check.
   */
  private var tts: TextToSpeech? = null
  /**
   * Held as Compose state so the screen recomposes when engine setup finishes and when playback
   * starts or ends.
   */
  private var ttsReady by mutableStateOf(false)
  private var ttsBusy by mutableStateOf(false)
  /**
   * Id of the utterance now speaking. finishPlayback ignores callbacks whose id differs, so a late
   * onDone from a flushed or stopped utterance cannot resume the conversation twice.
   */
  private var playbackId: String? = null
  private var message: String? by mutableStateOf(null)

  /**
   * a and b are the two conversation languages and speaker is the side that talks first;
   * onSaveInstanceState stores them in this same order as a three-string array.
   */
  private data class SpeakingRequest(
    val a: String,
    val b: String,
    val speaker: String,
  )

  /**
   * Set only while a microphone permission request is in flight; startConversation refuses new
   * starts until it is cleared.
   */
  private var requestedStart: SpeakingRequest? = null
  /**
   * The pending request is taken and cleared before anything else, so it is used at most once. A
   * grant starts only if the activity is at least STARTED, otherwise the request is dropped. A
   * denial shows a message, and a grant with no request does nothing.
   */
  private val microphone =
    registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
      val request = requestedStart
      requestedStart = null
      if (granted && request != null &&
        lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
      ) {
        message = null
        beginSpeaking(request)
      } else if (!granted) {
        message =
          appText(R.string.ui_microphone_permission_is_required_allow_it_in_the_de_1387)
      }
    }

  override fun onResume() {
    super.onResume()
    // Reloads models on each return to the foreground, but only when entry is allowed.
    if (::settings.isInitialized && AppEntry.allowed(settings)) modelLab.loadModels()
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val context: Context = this
    settings = AppSettings(context)
    // Restores a start that was waiting on permission when the activity was recreated; an array of
    // any other length is ignored. For example, ["ko","ja","ko"] becomes a=ko, b=ja, speaker=ko.
    requestedStart =
      savedInstanceState
        ?.getStringArray(PENDING_SPEAKER)
        ?.takeIf { it.size == 3 }
        ?.let { SpeakingRequest(it[0], it[1], it[2]) }
    AppEntry.initialize(context)
    // Leaves for MainActivity before the engine or UI is created, so a blocked user never gets a
    // TTS instance.
    if (!AppEntry.allowed(settings)) {
      startActivity(Intent(context, MainActivity::class.java))
      finish()
      return
    }
    tts =
      TextToSpeech(context) { status ->
        // The init listener may run off the main thread; the state write goes through the UI thread.
        runOnUiThread { ttsReady = status == TextToSpeech.SUCCESS }
      }
        .also { engine ->
          engine.setOnUtteranceProgressListener(
            object : UtteranceProgressListener() {
              override fun onStart(utteranceId: String?) = Unit

              override fun onDone(utteranceId: String?) {
                finishPlayback(utteranceId)
              }

              // Both onError overloads take the same failure path, so whichever one the engine
              // calls, playback ends and the conversation resumes.
              @Deprecated("Required by Android TextToSpeech")
              override fun onError(utteranceId: String?) {
                finishPlayback(utteranceId, failed = true)
              }

              override fun onError(utteranceId: String?, errorCode: Int) {
                finishPlayback(utteranceId, failed = true)
              }
            },
          )
        }
    setContent {
      BelvotroTheme {
        val entryState by AppEntry.state.collectAsStateWithLifecycle()
        // Rechecks access every time the entry state changes while the screen is shown, silencing
        // playback and stopping the conversation before leaving.
        LaunchedEffect(entryState) {
          if (!AppEntry.allowed(settings)) {
            stopPlayback(resume = false)
            conversation.stop()
            startActivity(Intent(this@ConversationActivity, MainActivity::class.java))
            finish()
          }
        }
        val modelLabState by modelLab.state.collectAsStateWithLifecycle()
        val conversationState by conversation.state.collectAsStateWithLifecycle()
        var sourceLanguage by remember { mutableStateOf(settings.conversationLanguageA) }
        var targetLanguage by remember { mutableStateOf(settings.conversationLanguageB) }
        var display by remember { mutableStateOf(settings.conversationDisplay) }
        // Keep the screen on while a conversation is active.
        DisposableEffect(conversationState.active) {
          if (conversationState.active) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
          } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
          }
          onDispose { window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
        }
        // If the conversation leaves PLAYBACK on its own, the engine is silenced without resuming,
        // because the view model has already moved on.
        LaunchedEffect(conversationState.stage) {
          if (ttsBusy && conversationState.stage != ConversationStage.PLAYBACK) {
            stopPlayback(resume = false)
          }
        }
        val showsModelInformation =
          entryState == EntryPage.HOME &&
            AppEntry.allowed(settings) &&
            modelInformationVisible(modelLabState, settings)
        CompositionLocalProvider(LocalModelInformationVisible provides showsModelInformation) {
          ConversationScreen(
            state = conversationState,
            languageA = sourceLanguage,
            languageB = targetLanguage,
            compact = false,
            canSpeak = ttsReady,
            locked = ttsBusy,
            errorMessage = message,
            chooseA = { language ->
              if (canChangeLanguages()) {
                sourceLanguage = language
                settings.conversationLanguageA = language
                message = null
              }
            },
            chooseB = { language ->
              if (canChangeLanguages()) {
                targetLanguage = language
                settings.conversationLanguageB = language
                message = null
              }
            },
            rotate = { opposite ->
              display = display.copy(rotationA = if (opposite) 180 else 0)
              settings.conversationDisplay = display
            },
            action = {
              message = null
              val state = conversation.state.value
              if (
                state.stage ==
                  ConversationStage.RECORDING
              ) {
                  // One button with three outcomes: during RECORDING it ends the manual recording,
                  // when inactive it starts a new conversation with side A speaking first, and
                  // otherwise it resumes.
                  conversation.finishManualRecording()
                } else if (!state.active) {
                  startConversation(sourceLanguage, targetLanguage, sourceLanguage)
                } else {
                  conversation.resume()
                }
            },
            confirmDirection = { speaker ->
              message = null
              conversation.confirmDirection(speaker)
            },
            clear = {
              stopPlayback(resume = false)
              conversation.clear()
              message = null
            },
            end = {
              stopPlayback(resume = false)
              conversation.stop()
              message = null
            },
            close = {
              stopPlayback(resume = false)
              conversation.stop()
              finish()
            },
            speak = ::speak,
            stopPlayback = { stopPlayback(resume = true) },
            onAutoStart = { pressed ->
              message = null
              conversation.setManualRecording(pressed)
            },
            onLanguageChanged = { candidate ->
              message = null
              conversation.setRecognitionMode(candidate)
            },
            onReset = conversation::refreshRecognitionModes,
            onPanelSelect = { speaker ->
              message = null
              startConversation(sourceLanguage, targetLanguage, speaker)
            },
            display = display,
            onDisplayChanged = {
              display = it
              settings.conversationDisplay = it
            },
          )
        }
      }
    }
  }

  /**
   * Languages may change only when nothing is in flight: no active conversation, no pending turns,
   * no busy work and no playback, whether tracked by the view model or by this activity.
   */
  private fun canChangeLanguages(): Boolean {
    val state = conversation.state.value
    return !state.active &&
      state.pendingCount == 0 &&
      !state.busy &&
      state.stage != ConversationStage.PLAYBACK &&
      !ttsBusy
  }

  private fun beginSpeaking(request: SpeakingRequest) {
    conversation.start(request.a, request.b)
    conversation.startSpeaking(request.speaker)
  }

  private fun startConversation(languageA: String, languageB: String, speaker: String) {
    // Ignored during playback or while a permission request is pending, so repeated taps cannot
    // queue a second start.
    if (ttsBusy || requestedStart != null) return
    val state = conversation.state.value
    if (state.active) {
      conversation.startSpeaking(speaker)
      return
    }
    if (languageA == languageB) {
      message = appText(R.string.ui_choose_two_different_languages_b818)
      return
    }
    // Blocks a new conversation while the separate voice-input Session is in any of these stages.
    if (
      Session.activeId != null &&
        Session.state.value.stage in
          listOf(
            Stage.STARTING,
            Stage.RECORDING,
            Stage.PROCESSING,
            Stage.PREVIEW,
            Stage.INSERTING,
          )
    ) {
      message =
        appText(
          R.string.ui_finish_the_current_voice_input_before_starting_a_con_a2ab,
        )
      return
    }
    val request = SpeakingRequest(languageA, languageB, speaker)
    // With permission already granted the start happens at once; otherwise the request is parked
    // and the system dialog is shown.
    if (
      checkSelfPermission(
        Manifest.permission.RECORD_AUDIO,
      ) ==
        PackageManager.PERMISSION_GRANTED
    ) {
      beginSpeaking(request)
    } else {
      requestedStart = request
      microphone.launch(Manifest.permission.RECORD_AUDIO)
    }
  }

  private fun speak(turn: ConversationTurn) {
    val engine = tts ?: return
    // Replays only when the engine is ready, nothing else is speaking, and the activity is
    // RESUMED.
    if (!ttsReady || ttsBusy || conversation.state.value.stage == ConversationStage.PLAYBACK ||
      !lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
    ) {
      return
    }
    // Only ko and ja get their own locales; any other target code is spoken with Locale.US.
    val language =
      when (turn.targetLanguage) {
        "ko" -> Locale.KOREAN
        "ja" -> Locale.JAPANESE
        else -> Locale.US
      }
    // isLanguageAvailable returns codes below LANG_AVAILABLE for missing or unsupported voices,
    // such as LANG_MISSING_DATA, and then nothing is spoken.
    if (engine.isLanguageAvailable(language) < TextToSpeech.LANG_AVAILABLE) {
      message =
        appText(
          R.string.ui_this_voice_is_not_installed_on_your_device_install_i_1073,
        )
      return
    }
    stopPlayback(resume = false)
    // If the view model refuses to pause, nothing is spoken and ttsBusy stays false.
    if (!conversation.pauseForPlayback()) return
    val id = UUID.randomUUID().toString()
    playbackId = id
    ttsBusy = true
    message = null
    engine.language = language
    // QUEUE_FLUSH drops anything still queued. An immediate ERROR goes through finishPlayback with
    // the same id, so the busy state is reset and the conversation resumes.
    if (engine.speak(turn.finalText, TextToSpeech.QUEUE_FLUSH, null, id) ==
      TextToSpeech.ERROR
    ) {
      finishPlayback(id, failed = true)
    }
  }

  private fun finishPlayback(id: String?, failed: Boolean = false) {
    // Runs on the UI thread because engine callbacks can arrive on another thread, and this
    // touches Compose state and the view model.
    runOnUiThread {
      if (id == null || playbackId != id) return@runOnUiThread
      playbackId = null
      ttsBusy = false
      if (failed) {
        message =
          appText(R.string.ui_could_not_read_the_translation_check_text_to_speech_a68c)
      }
      conversation.resumeAfterPlayback()
    }
  }

  private fun stopPlayback(resume: Boolean, waitForSpeaker: Boolean = false) {
    val wasPlaying = playbackId != null
    // The id is cleared before tts.stop, so any callback the stop triggers finds no match and is
    // ignored. Resume happens only if something was actually playing.
    playbackId = null
    ttsBusy = false
    tts?.stop()
    if (resume && wasPlaying) conversation.resumeAfterPlayback(waitForSpeaker)
  }

  override fun onSaveInstanceState(outState: Bundle) {
    // Written only while a permission request is pending; onCreate reads it back under the same
    // key.
    requestedStart?.let {
      outState.putStringArray(
        PENDING_SPEAKER,
        arrayOf(it.a, it.b, it.speaker),
      )
    }
    super.onSaveInstanceState(outState)
  }

  override fun onStop() {
    // On a configuration change, playback is cut but the conversation resumes, waiting for the
    // speaker. Otherwise the pending start is dropped and the conversation is stopped.
    stopPlayback(resume = isChangingConfigurations, waitForSpeaker = isChangingConfigurations)
    if (!isChangingConfigurations) {
      requestedStart = null
      conversation.stop()
    }
    window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    super.onStop()
  }

  override fun onDestroy() {
    stopPlayback(resume = false)
    // shutdown releases the engine, and the field is nulled so any later call to speak returns
    // early.
    tts?.shutdown()
    tts = null
    super.onDestroy()
  }

  private companion object {
    const val PENDING_SPEAKER = "pending-speaker"
  }
}
