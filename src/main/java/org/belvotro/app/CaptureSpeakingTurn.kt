/*
 * Runs one speaking turn: it waits for earlier cleanup jobs and for playback to go idle, then
 * records either through a realtime client or to a file in the cache directory. It returns early
 * whenever generation or captureGeneration moves past this turn's tickets. A non-empty result is
 * handed to enqueue, and from then on the queued work owns the turn's resources. Cleanup always
 * runs in finally and clears only the view model fields that still point at this capture's
 * objects.
 */
package org.belvotro.app

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.CancellationException
import kotlin.jvm.internal.Ref

internal suspend fun ConversationViewModel.captureSpeakingTurn(scope: CoroutineScope, cleanup: List<Job>, ticket: Int, captureTicket: Int, current: ConversationState, id: String, api: ApiClient, options: RecordingOptions, sourceLanguage: String, previousFinalization: Deferred<Unit>?) {
    var recorder: ConversationRecorder? = null
    var liveRecorder: ConversationLiveRecorder? = null
    // Shared with the open callback, which installs a replacement client when the server is busy,
    // so cleanup always reaches the client in use.
    val live = Ref.ObjectRef<LiveConversationClient?>()
    var file: File? = null
    var handed = false
    // A cancellation is held here and rethrown only after cleanup, so a cancelled capture still
    // stops its recorder before propagating.
    var cancelled: CancellationException? = null
    fun cleanup() {
        recorder?.stop(); liveRecorder?.stop()
        // Only release resources if another layer did not successfully take ownership.
        if (!handed) {
            live.element?.cancel()
            file?.delete()
            api.cancelConversation(id)
            cancelApi(api)
            pendingApis.remove(id)
        }
        // Identity checks keep this cleanup from clearing fields that a newer capture has already
        // replaced.
        if (this.recorder === recorder) this.recorder = null
        if (this.liveRecorder === liveRecorder) this.liveRecorder = null
        if (captureLive === live.element) captureLive = null
        if (captureId == id) {
            captureId = null
            // Listening restarts only when this capture is still current and the conversation is
            // active.
            if (ticket == generation && mutable.value.active && captureTicket == captureGeneration) waitForRecording()
        }
    }
    try {
        // Earlier turns' cleanup must finish before this turn touches the shared recorder and
        // client fields.
        for (job in cleanup) job.join()
        // This waits out the time left until nextListenAt: if it is 500 ms ahead of
        // elapsedRealtime, the turn delays 500 ms, and a negative value skips the delay.
        val playbackIdle = nextListenAt - SystemClock.elapsedRealtime()
        if (playbackIdle > 0) delay(playbackIdle)
        scope.ensureActive()
        // A changed ticket means the turn was superseded while waiting, so it returns and cleanup
        // discards everything.
        if (ticket != generation || captureTicket != captureGeneration) return
        if (current.recognitionMode == "realtime") {
            val client = Ref.ObjectRef<LiveConversationClient>().apply { element = newLive(this@captureSpeakingTurn, options, id, current, sourceLanguage, ticket) }
            live.element = client.element
            captureLive = client.element
            liveRecorder = ConversationLiveRecorder()
            this.liveRecorder = liveRecorder
            // A finish requested before the recorder existed is forwarded to the new recorder.
            if (finishRequested) liveRecorder!!.finish()
            val result = liveRecorder!!.capture(
                true,
                { startLiveWithRetry(previousFinalization, client, scope, this, options, id, current, sourceLanguage, ticket, captureTicket, live, ::newLive) },
                StartSpeakingBytesSender(client)::send,
            )
            scope.ensureActive()
            if (ticket != generation || captureTicket != captureGeneration) return
            // A zero result drops the turn; otherwise the client is parked in pendingLive and
            // finishLive is queued with sent, which is also published as lastLiveFinalization.
            if (result == 0) removeTurn(id)
            else {
                pendingLive[id] = client.element
                val sent = CompletableDeferred<Unit>()
                lastLiveFinalization = sent
                enqueue(id, api, ticket) { finishLive(client, sent) }
                handed = true
            }
        } else {
            recorder = ConversationRecorder(getApplication<Application>().cacheDir)
            this.recorder = recorder
            if (finishRequested) recorder!!.finish()
            val recorded = recorder!!.capture(true)
            file = recorded
            scope.ensureActive()
            if (ticket != generation || captureTicket != captureGeneration) return
            // A null recording drops the turn; otherwise the file is queued for
            // requestConversation.
            if (recorded == null) removeTurn(id)
            else {
                enqueue(id, api, ticket, recorded) { requestConversation(api, recorded, id, current, sourceLanguage) }
                handed = true
            }
        }
    } catch (e: CancellationException) {
        cancelled = e
    } catch (e: Exception) { if (ticket == generation) turn(id) { item -> item.copy(status = "error", error = captureError(e)) } } finally { cleanup() }
    cancelled?.let { throw it }
}

// Builds the realtime client; recognized text is handed back to the view model on its own scope.
private fun newLive(model: ConversationViewModel, options: RecordingOptions, id: String, state: ConversationState, sourceLanguage: String, ticket: Int): LiveConversationClient {
    // This is true when any realtime recognition mode enables background turns.
    val backgroundTurns = state.recognitionModes.any { it.id == "realtime" && it.backgroundTurns }
    return model.liveFactory(options, id, state.languageA, state.languageB, sourceLanguage, backgroundTurns) { text ->
        model.viewModelScope.launch { StartSpeakingUpdate(ticket, model, id, text).run() }
    }
}
