/*
 * Backs a screen for a per-owner library of test recordings: it lists them, tracks a selection,
 * plays one at a time, and uploads or deletes a batch, publishing everything through one state
 * flow. Work that touches storage or the server goes through run, which starts at most one job and
 * gives it a current() check. That check compares a captured generation number and an identity
 * snapshot with the live values. reset, cancel and run each bump the generation, so a job that is
 * still running stops writing state once it is stale. Playback has its own playbackGeneration, so
 * stopPlayback invalidates the callbacks of an older player.
 */
package org.belvotro.app

import android.app.Application
import android.content.SharedPreferences
import android.media.MediaPlayer
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlin.coroutines.coroutineContext

class RecordingLibraryViewModel(application: Application) : AndroidViewModel(application) {
    private val settings = AppSettings(application)
    private val prefs = application.getSharedPreferences("settings", android.content.Context.MODE_PRIVATE)
    /**
     * The initial state carries only the retention flag read from settings. reset builds its state
     * the same way.
     */
    private val mutable = MutableStateFlow(RecordingLibraryState(retention = settings.saveTestRecordings))
    private var job: Job? = null
    private var client: ApiClient? = null
    /**
     * Each async step captures this counter and compares it later. reset, cancel and run increment
     * it, which makes every older capture stale.
     */
    private var generation = 0
    private var player: MediaPlayer? = null
    /**
     * Only stopPlayback increments this. A pending play whose captured value no longer matches
     * abandons its player.
     */
    private var playbackGeneration = 0
    val state: StateFlow<RecordingLibraryState> = mutable.asStateFlow()

    private val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        when {
            // A change to any of these keys means a different server or account, so all work is
            // dropped. A key outside both branches is ignored.
            key in setOf("server", "token_encrypted", "auth_mode", "account_id") -> reset()
            // Retention prefs only refresh the flag and leave the recordings and the selection as
            // they are.
            key?.startsWith("test_recordings_") == true ->
                mutable.value = state.value.copy(retention = settings.saveTestRecordings)
        }
    }

    init {
        prefs.registerOnSharedPreferenceChangeListener(listener)
    }

    // 账号或服务配置变化时收回全部 IO，避免旧账号任务写入新状态。
    fun reset() {
        // The generation is bumped before cancelling, so the current() check of a running job
        // already fails while it unwinds and its finally block leaves the new state alone.
        generation += 1
        client?.cancel()
        client = null
        job?.cancel()
        job = null
        stopPlayback()
        mutable.value = RecordingLibraryState(retention = settings.saveTestRecordings)
    }

    /**
     * Lists compare by element, so a change in any of the four values makes a captured origin
     * unequal to the live one.
     */
    private fun identity() = listOf(
        settings.server,
        settings.token,
        settings.authMode,
        settings.accountId,
    )

    /**
     * refresh runs through run, so it does nothing when there is no library owner or while another
     * job is active. The selection is cut down to ids that still exist: selected {a, b} with a new
     * list of a and c leaves {a}.
     */
    fun refresh() = run { owner, _, current ->
        val recordings = withContext(Dispatchers.IO) {
            RecordingLibraryStore.list(getApplication(), owner)
        }
        if (current()) {
            val selected = state.value.selected.intersect(recordings.map { it.id }.toSet())
            mutable.value = state.value.copy(
                recordings = recordings,
                selected = selected,
                retention = settings.saveTestRecordings,
            )
        }
    }

    /**
     * Because the generation is bumped first, the cancelled job's finally block skips clearing
     * busy, so busy is cleared here instead.
     */
    fun cancel() {
        generation += 1
        client?.cancel()
        client = null
        job?.cancel()
        job = null
        mutable.value = state.value.copy(busy = false)
        // job is now null, so run accepts this refresh. run clears the notice synchronously, which
        // is why the cancellation notice is set only afterwards.
        refresh()
        mutable.value = state.value.copy(notice = appText(R.string.recordings_cancelled))
    }

    fun select(id: String) {
        // Toggling is ignored while a job is busy and for ids that are not in the current list.
        if (state.value.busy || state.value.recordings.none { it.id == id }) return
        val selected = state.value.selected
        mutable.value = state.value.copy(
            selected = if (id in selected) selected - id else selected + id,
            notice = null,
        )
    }

    fun selectAll() {
        if (state.value.busy) return
        mutable.value = state.value.copy(
            selected = if (state.value.selected.size == state.value.recordings.size) {
                emptySet()
            } else {
                state.value.recordings.mapTo(mutableSetOf()) { it.id }
            },
            notice = null,
        )
    }

    fun play(id: String) {
        if (state.value.busy) return
        // Calling play on the recording that is already playing acts as stop.
        if (state.value.playingId == id) {
            stopPlayback()
            return
        }
        // stopPlayback runs before the capture on the next lines, so the captured playback value
        // is the freshly bumped one.
        stopPlayback()
        val owner = settings.recordingLibraryOwner ?: return
        val ticket = generation
        val playback = playbackGeneration
        val origin = identity()
        viewModelScope.launch {
            val audio = withContext(Dispatchers.IO) {
                RecordingLibraryStore.audio(getApplication(), owner, id)
            } ?: return@launch
            // The file lookup suspends, so any reset, stopPlayback, account change or loss of
            // entry permission during it drops the request silently.
            if (ticket != generation ||
                playback != playbackGeneration ||
                origin != identity() ||
                !AppEntry.allowed(settings)
            ) return@launch
            try {
                val created = MediaPlayer().also { mediaPlayer ->
                    player = mediaPlayer
                    mediaPlayer.setDataSource(audio.absolutePath)
                    mediaPlayer.setOnPreparedListener { prepared ->
                        if (player === prepared && ticket == generation && origin == identity()) {
                            prepared.start()
                        } else {
                            prepared.release()
                        }
                    }
                    mediaPlayer.setOnCompletionListener { completed ->
                        if (player === completed) stopPlayback()
                    }
                    // Returning true marks the error as handled, so MediaPlayer does not then call
                    // the completion listener.
                    mediaPlayer.setOnErrorListener { _, _, _ ->
                        stopPlayback()
                        mutable.value = state.value.copy(
                            notice = appText(R.string.recordings_play_failed),
                        )
                        true
                    }
                }
                // playingId is published before the asynchronous prepare, so the screen shows the
                // item as playing while it loads.
                mutable.value = state.value.copy(playingId = id, notice = null)
                created.prepareAsync()
            } catch (exception: Exception) {
                stopPlayback()
                mutable.value = state.value.copy(
                    notice = appText(R.string.recordings_play_failed),
                )
            }
        }
    }

    // 递增播放代次并释放播放器，旧播放器的回调随之失效。
    fun stopPlayback() {
        playbackGeneration += 1
        // Each call is wrapped separately so that a failing stop still lets release run.
        player?.runCatching { stop() }
        player?.runCatching { release() }
        player = null
        mutable.value = state.value.copy(playingId = null)
    }

    fun sendSelected() = sendRecordings(state.value.selected, "")

    fun sendRecordings(ids: Set<String>, feedback: String) {
        // Feedback longer than 2000 characters makes the call return without any notice.
        if (feedback.length > 2000) return
        // Ids that are not in the list are dropped, and uploads follow the list's order rather
        // than the order of the set.
        val selected = state.value.recordings.filter { it.id in ids }
        if (selected.isEmpty()) return
        // For each recording, the steps are: load the audio, mark the upload as started, re-read
        // its metadata, upload it, then record the server id. A false result from either store
        // mark throws from check and ends in the generic failure notice.
        run { owner, api, current ->
            val sent = mutableSetOf<String>()
            try {
                for (recording in selected) {
                    coroutineContext.ensureActive()
                    // Throwing CancellationException makes run rethrow it instead of showing an
                    // error notice.
                    if (!current()) throw CancellationException("Account changed")
                    val audio = withContext(Dispatchers.IO) {
                        RecordingLibraryStore.audio(getApplication(), owner, recording.id)
                    } ?: throw ApiFailure("recording_missing")
                    val submission = withContext(Dispatchers.IO) {
                        check(RecordingLibraryStore.markUploadStarted(getApplication(), owner, recording.id, feedback))
                        RecordingLibraryStore.list(getApplication(), owner)
                            .single { it.id == recording.id }
                    }
                    if (!current()) throw CancellationException("Account changed")
                    val response = api.uploadTestRecording(recording.id, audio, submission.uploadMetadata())
                    if (!current()) throw CancellationException("Account changed")
                    withContext(Dispatchers.IO) {
                        check(RecordingLibraryStore.markSent(getApplication(), owner, recording.id, response.getString("id")))
                    }
                    sent += recording.id
                    // The progress counts the recordings uploaded so far against the batch: after
                    // the second of three, it shows 2 and 3.
                    mutable.value = state.value.copy(
                        selected = state.value.selected - recording.id,
                        notice = appText(R.string.recordings_sent_progress, sent.size, selected.size),
                    )
                }
            } finally {
                // Even after a failure, the list is re-read so that upload marks already written
                // show up, and the selection drops every id that was sent.
                if (current()) {
                    val recordings = withContext(Dispatchers.IO) {
                        RecordingLibraryStore.list(getApplication(), owner)
                    }
                    mutable.value = state.value.copy(
                        recordings = recordings,
                        selected = state.value.selected - sent,
                    )
                }
            }
        }
    }

    fun deleteSelected(includeSent: Boolean) {
        val selected = state.value.recordings.filter { it.id in state.value.selected }
        if (selected.isEmpty()) return
        run { owner, api, current ->
            var deleted = 0
            try {
                for (recording in selected) {
                    coroutineContext.ensureActive()
                    if (!current()) throw CancellationException("Account changed")
                    // 服务器上的副本删除成功后才删除本地副本。
                    if (includeSent && (recording.sentId != null || recording.pendingUpload)) {
                        // A server delete that throws ends the loop before the local copy is
                        // removed, so that recording stays in the library.
                        api.deleteTestRecordingByClientId(recording.id)
                    }
                    if (!current()) throw CancellationException("Account changed")
                    withContext(Dispatchers.IO) {
                        RecordingLibraryStore.delete(getApplication(), owner, setOf(recording.id))
                    }
                    deleted += 1
                    mutable.value = state.value.copy(selected = state.value.selected - recording.id)
                }
                mutable.value = state.value.copy(
                    notice = appText(R.string.recordings_deleted, deleted),
                )
            } finally {
                if (current()) {
                    val recordings = withContext(Dispatchers.IO) {
                        RecordingLibraryStore.list(getApplication(), owner)
                    }
                    mutable.value = state.value.copy(
                        recordings = recordings,
                        selected = state.value.selected - selected.take(deleted).map { it.id }.toSet(),
                    )
                }
            }
        }
    }

    private fun run(
        action: suspend (String, ApiClient, () -> Boolean) -> Unit,
    ) {
        // There is no queueing: with no owner, or with an active job, the request is dropped.
        val owner = settings.recordingLibraryOwner ?: return
        if (job?.isActive == true) return
        val ticket = generation + 1
        generation = ticket
        val origin = identity()
        val api = ApiClient(settings)
        client = api
        // A job is current only while no later generation exists, the identity is unchanged and
        // AppEntry still allows access.
        fun current() = ticket == generation && origin == identity() && AppEntry.allowed(settings)
        mutable.value = state.value.copy(busy = true, notice = null)
        job = viewModelScope.launch {
            try {
                action(owner, api, ::current)
            } catch (exception: CancellationException) {
                // 用户取消或账号切换。
                throw exception
            } catch (exception: Exception) {
                // Errors from a stale job are swallowed. Otherwise ApiFailure codes pick a
                // specific message, and anything else gets the generic one.
                if (current()) {
                    mutable.value = state.value.copy(
                        notice = when ((exception as? ApiFailure)?.code) {
                            "test_recordings_full" -> appText(R.string.recordings_server_full)
                            "recording_changed" -> appText(R.string.recordings_changed)
                            else -> appText(R.string.recordings_action_failed)
                        },
                    )
                }
            } finally {
                // Only the job that still owns the generation clears busy, client and job. After
                // reset or cancel, those fields already belong to newer work.
                if (ticket == generation && origin == identity()) {
                    mutable.value = state.value.copy(busy = false)
                    client = null
                    job = null
                }
            }
        }
    }

    override fun onCleared() {
        // The listener is removed before reset, so that cleanup cannot trigger another reset
        // through a preference change.
        prefs.unregisterOnSharedPreferenceChangeListener(listener)
        reset()
    }
}
