/*
 * The view model holds the Compose state for the command screen: an editor for one saved item, the
 * latest command result and calendar fields. Session updates pass into the controller, and each
 * new result from the controller goes through adopt. adopt stores some kinds of result in
 * CommandMemory and fills the note editor or the calendar fields. Network calls go through work,
 * which lets only one request run at a time and writes results only if the identity is unchanged.
 * A preferences listener is registered in init and unregistered in onCleared, and it resets all
 * account-bound state when the identity changes.
 */
package org.belvotro.app

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class CommandViewModel(application: Application) : AndroidViewModel(application) {
    val settings = AppSettings(application)
    val controller = CommandController(
        application,
        viewModelScope,
        editor = null,
        edits = null,
        owner = RecordingOwner.APP,
        execute = { CommandActions.execute(application, it) },
    )
    /**
     * Read once at construction, then compared against fresh reads in valid and in the listener;
     * only the listener reassigns it.
     */
    var identity: List<String> = CommandMemory.identity(application)
        private set
    var reference by mutableStateOf("")
    var instruction by mutableStateOf("")
    var kind by mutableStateOf("phrases")
    var query by mutableStateOf("")
    var items by mutableStateOf<List<JSONObject>>(emptyList())
        private set
    var itemId by mutableStateOf(newId())
        private set
    /**
     * Zero marks an item that is not yet saved; select and a successful save replace it with the
     * stored version, and delete sends it as the expected version.
     */
    var version by mutableIntStateOf(0)
        private set
    var title by mutableStateOf("")
    var trigger by mutableStateOf("")
    var text by mutableStateOf("")
    var steps by mutableStateOf<List<Pair<String, String>>>(emptyList())
    var busy by mutableStateOf(false)
        private set
    var message by mutableStateOf("")
        private set
    /**
     * Restored from CommandMemory when the view model is created, so a result can outlive
     * recreation of the view model.
     */
    var result by mutableStateOf<CommandResult?>(CommandMemory.current(application))
        private set
    var capability by mutableStateOf<JSONObject?>(null)
        private set
    var calendarTitle by mutableStateOf("")
    var calendarStart by mutableStateOf("")
    var calendarEnd by mutableStateOf("")
    var calendarLocation by mutableStateOf("")
    var calendarAccount by mutableStateOf("")
    var calendarBusy by mutableStateOf(false)
    var calendarMessage by mutableStateOf("")
    var calendarAcknowledged by mutableStateOf(false)

    val calendar = CalendarCommands(application)
    /**
     * The preferences are held in a field so that the same instance is used to register and
     * unregister the listener; the listener is also held in a field because SharedPreferences
     * keeps listeners only weakly.
     */
    private val prefs = application.getSharedPreferences("settings", Context.MODE_PRIVATE)

    // When the signed-in identity changes, drop every piece of account-bound state.
    private val listener =
        SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
            val updated = CommandMemory.identity(application)
            // The listener runs on every preference change, and this comparison limits the reset
            // to changes of identity.
            if (updated != identity) {
                identity = updated
                // identity is already updated, so the cancelled job's finally sees origin !=
                // identity and skips clearing busy; busy is cleared here instead.
                requestJob?.cancel()
                busy = false
                items = emptyList()
                result = null
                reference = ""
                instruction = ""
                fresh()
                controller.cancel()
                CommandMemory.clear()
                calendar.cancel()
                calendarAccount = ""
                calendarTitle = ""
                calendarStart = ""
                calendarEnd = ""
                calendarLocation = ""
                calendarAcknowledged = false
                calendarMessage = ""
                message = "계정이 바뀌었습니다. 다시 불러와 주세요."
            }
        }

    init {
        AppEntry.initialize(application)
        prefs.registerOnSharedPreferenceChangeListener(listener)
        // Brings the editor and calendar fields in line with a restored result.
        result?.let(::adopt)
        viewModelScope.launch {
            Session.state.collect { controller.receive(it) }
        }
        viewModelScope.launch {
            controller.state.collect { updated ->
                val received = updated.result
                // The same result can arrive again with the same requestId; adopting it again
                // would overwrite note text the user has since edited.
                if (received != null && result?.requestId != received.requestId) {
                    adopt(received)
                }
            }
        }
    }

    /**
     * A random UUID without dashes, 32 hex characters.
     */
    fun newId() = UUID.randomUUID().toString().replace("-", "")

    /**
     * Resets the editor to an unsaved item with a new id and version 0.
     */
    fun fresh() {
        itemId = newId()
        version = 0
        title = ""
        trigger = ""
        text = ""
        steps = emptyList()
    }

    fun receiveShare(value: String) {
        // 8,000 characters are accepted and 8,001 are rejected; on rejection the earlier
        // reference, instruction and result stay unchanged.
        if (value.length > 8_000) {
            message = "공유한 텍스트는 8,000자까지 지원합니다."
            return
        }
        reference = value
        instruction = ""
        result = null
    }

    /**
     * The get* calls throw JSONException if any field is missing; steps become (action, value)
     * pairs in array order.
     */
    fun select(item: JSONObject) {
        itemId = item.getString("id")
        version = item.getInt("version")
        title = item.getString("title")
        trigger = item.getString("trigger")
        text = item.getString("text")
        val data = item.getJSONArray("steps")
        steps =
            buildList {
                for (index in 0 until data.length()) {
                    val step = data.getJSONObject(index)
                    add(step.getString("action") to step.getString("value"))
                }
            }
    }

    fun adopt(value: CommandResult) {
        result = value
        // Only these kinds are stored in CommandMemory; other kinds are held only in this state.
        if (value.kind in listOf("draft", "note", "calendar", "route")) {
            CommandMemory.put(getApplication(), value)
        }
        if (value.kind == "note") {
            // The list and message of the kind shown before go with it, so no phrase is offered as a
            // note; the account's notes are listed instead, as choosing the chip does.
            if (kind != "notes") { items = emptyList(); message = ""; kind = "notes"; if (!busy && valid()) load() }
            // A new id and version 0 make the adopted note a new item instead of an edit of the
            // selected one.
            fresh()
            title = value.data.optString("title").ifBlank { "음성 메모" }
            text = value.text
        }
        if (value.kind == "calendar") {
            calendarTitle = value.data.optString("title")
            // org.json's optString returns the text "null" for a JSON null, so explicit nulls
            // become empty strings here.
            calendarStart = if (value.data.isNull("start")) "" else value.data.optString("start")
            calendarEnd = if (value.data.isNull("end")) "" else value.data.optString("end")
            calendarLocation = value.data.optString("location")
            // True only when needs_input is present and empty; if the array is missing the
            // comparison is null == 0, which is false.
            calendarAcknowledged = value.data.optJSONArray("needs_input")?.length() == 0
            calendarMessage = "종료 시각이 없으면 기본 1시간을 표시합니다. 날짜와 오전·오후를 직접 확인해 주세요."
        }
    }

    fun notifyMessage(value: String) {
        message = value
    }

    private var requestJob: Job? = null

    /**
     * Passing an origin captured before a suspending call checks that the identity did not change
     * while the call was waiting.
     */
    fun valid(origin: List<String> = identity) =
        origin == CommandMemory.identity(getApplication()) &&
            AppEntry.allowed(settings)

    // Runs an API request once at a time; results are ignored if the identity changed meanwhile.
    private fun work(block: suspend (ApiClient) -> Unit) {
        if (busy || !valid()) {
            message = "앱에서 로그인과 이용 동의를 확인해 주세요."
            return
        }
        // Captured so that the finally block clears busy only for the identity that started the
        // request.
        val origin = identity
        busy = true
        message = ""
        requestJob =
            viewModelScope.launch {
                try {
                    block(ApiClient(settings))
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    // Errors from a request made under a previous identity are not shown.
                    if (valid(origin)) {
                        message = friendlyError(error)
                    }
                } finally {
                    if (origin == identity) {
                        busy = false
                    }
            }
        }
    }

    fun load() =
        work { client ->
            val origin = identity
            // Captured so that a list loaded for one chip is dropped if the user switched kind
            // during the request.
            val selectedKind = kind
            val loadedCapability = client.commandsAvailable()
            val loadedItems =
                if (settings.authMode == "account") {
                    client.commandItems(selectedKind, query)
                } else {
                    emptyList()
                }
            if (valid(origin) && kind == selectedKind) {
                capability = loadedCapability
                items = loadedItems
                if (settings.authMode != "account") {
                    message = "문구·메모·단축 작업은 계정으로 로그인하면 동기화됩니다."
                }
            }
        }

    fun save() {
        val selectedKind = kind
        val selectedId = itemId
        // The payload, kind and id are taken before the request starts, so edits made while it
        // runs do not change what is sent.
        val data =
            JSONObject()
                .put("version", version)
                .put("title", title)
                .put("trigger", trigger)
                .put("text", if (kind == "shortcuts") "" else text)
                .put(
                    "steps",
                    JSONArray().also { values ->
                        if (kind == "shortcuts") steps.forEach { (action, value) -> values.put(JSONObject().put("action", action).put("value", value)) }
                    },
                )
        work { client ->
            val origin = identity
            val saved = client.saveCommandItem(selectedKind, selectedId, data)
            if (valid(origin) && kind == selectedKind && itemId == selectedId) {
                // The server's version replaces the local one so that the next save or delete
                // sends it.
                version = saved.getInt("version")
                message = "계정에 저장했습니다."
                items = client.commandItems(selectedKind, query)
            }
        }
    }

    fun delete() {
        val selectedKind = kind
        val selectedId = itemId
        // Sent with the delete along with the kind and id captured before the request starts.
        val expectedVersion = version
        work { client ->
            val origin = identity
            client.deleteCommandItem(selectedKind, selectedId, expectedVersion)
            if (valid(origin) && kind == selectedKind && itemId == selectedId) {
                // The editor is cleared so that it no longer points at the deleted id.
                fresh()
                message = "삭제했습니다."
                items = client.commandItems(selectedKind, query)
            }
        }
    }

    fun keepDraft(value: String) {
        result?.let {
            // Returns without a message when the identity is invalid or the text is blank or
            // longer than 8,000 characters.
            if (!valid() || value.isBlank() || value.length > 8_000) return
            val application = getApplication<Application>()
            // The stored result's data is replaced by an object that holds only the text, so its
            // other fields are dropped from memory.
            val safe = JSONObject().put("text", value)
            CommandMemory.put(application, it.copy(data = safe))
            message = "원래 앱에서 입력창을 선택하고 명령 버튼을 길게 눌러 삽입해 주세요."
        }
    }

    /**
     * Clears the calendar connection and the local wait: any running request is cancelled and the
     * entered account and message are dropped. Records of sent attempts stay, so they can still be
     * checked.
     */
    fun cancelCalendar() {
        calendar.cancel()
        calendarAccount = ""
        calendarMessage = ""
    }

    fun clearResult() {
        // State, controller and stored memory are cleared together; otherwise the next recreation
        // would restore the result from CommandMemory.
        result = null
        controller.cancel()
        CommandMemory.clear()
    }

    override fun onCleared() {
        controller.cancel()
        calendar.cancel()
        // Unregistered here because the listener was registered on the application's preferences
        // in init.
        prefs.unregisterOnSharedPreferenceChangeListener(listener)
        super.onCleared()
    }
}
