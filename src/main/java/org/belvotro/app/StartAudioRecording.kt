package org.belvotro.app

import androidx.lifecycle.viewModelScope
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Records one audio take for [ticket] and [origin]. It first waits for [jobs] to finish. Once
 * recording ends and the take is still current, it checks the WAV size and submits it. Cancellation
 * is rethrown. Any other failure on a current take is shown through [friendlyError]. The recorder is
 * always stopped, the audio session released and the stage reset. A stale take's file is deleted.
 */
internal suspend fun ModelLabViewModel.startAudioRecording(
    ticket: Int,
    origin: List<String>,
    recording: WavRecorder,
    file: File,
    id: String,
    jobs: List<Job>,
) {
    try {
        for (job in jobs) job.join()
        // A newer take or a changed connection may have started while waiting, so the take is
        // dropped before the recorder opens.
        if (audioGeneration != ticket || connection() != origin) throw CancellationException("Recording cancelled")
        recording.record(
            {
                // This callback can fire after the take went stale, so it must not mark a newer
                // take as recording.
                if (audioGeneration == ticket && connection() == origin) startAudioOnMain(ticket, origin)
            },
            {
                // The stop callback launches a new coroutine rather than calling stopAudio here,
                // so it does not run inside the recorder's callback.
                viewModelScope.launch { stopAudio() }
            },
        )
        if (audioGeneration == ticket && connection() == origin) {
            // 44-byte WAV header plus at least 8000 bytes of samples
            if (file.length() < 8000 + 44) {
                // Too short a file is reported as a failure, and friendlyError turns it into the
                // message shown.
                throw ApiFailure("invalid_audio")
            }
            update { it.copy(audioStage = AudioLabStage.PROCESSING, hasRecordedAudio = true) }
            submitAudio(ticket, origin)
        }
    } catch (cancelled: CancellationException) {
        // Rethrown so cancellation still reaches the caller and is not shown as an audio error.
        throw cancelled
    } catch (error: Exception) {
        if (audioGeneration == ticket && connection() == origin) {
            update { it.copy(audioMessage = friendlyError(error)) }
        }
    } finally {
        recording.stop()
        ModelLabAudioSession.release(id)
        // Only the current take may clear the shared recorder and client, since a newer take may
        // own them now.
        if (ticket == audioGeneration) {
            recorder = null
            audioClient = null
            update { it.copy(audioStage = AudioLabStage.IDLE) }
        }
        // A stale take's file is never submitted, so it is deleted here.
        if (ticket != audioGeneration || origin != connection()) file.delete()
    }
}
