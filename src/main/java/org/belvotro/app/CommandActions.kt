/*
 * Turns a parsed CommandResult into an Android action and returns a message for the user. execute
 * checks AppEntry.allowed, then dispatches on result.kind to clock intents, search or map URIs,
 * CommandMemory for routes, the ScreenCommands hook or a shortcut. Any exception thrown inside
 * execute, including a failed require, becomes one fallback message. Shortcuts run as a coroutine
 * on the main dispatcher, publishing progress to status and the active request id to running; stop
 * and the coroutine's finally block clear running.
 */
package org.belvotro.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.AlarmClock

import androidx.core.net.toUri

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

import org.json.JSONObject

object CommandActions {
    /**
     * SupervisorJob keeps one failed shortcut coroutine from cancelling the scope for later
     * shortcuts.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var shortcutJob: Job? = null
    /**
     * Holds the requestId of the active shortcut, or null when idle; startShortcut refuses to
     * begin while it is non-null.
     */
    val running = MutableStateFlow<String?>(null)
    val status = MutableStateFlow("")
    /**
     * While null, screen commands return the message asking to turn on the accessibility service.
     */
    var screen: ScreenCommands? = null

    fun stop(id: String? = running.value) {
        // Ids other than the running one are ignored, so a stale caller cannot cancel a newer
        // shortcut.
        if (id == null || running.value != id) return
        shortcutJob?.cancel()
        running.value = null
        status.value = "단축 작업을 중단했습니다."
    }

    @Suppress("LongReturnCount")
    fun execute(context: Context, result: CommandResult): String = runCatching {
        if (!AppEntry.allowed(AppSettings(context))) return@runCatching "로그인과 이용 동의를 확인해 주세요."
        val data = result.data
        when (result.kind) {
            "alarm" -> {
                val hour = data.getInt("hour")
                val minute = data.getInt("minute")
                // For example, hour 24 fails here, and execute returns the fallback message
                // instead of launching anything.
                require(hour in 0..23 && minute in 0..59)
                val intent = Intent(AlarmClock.ACTION_SET_ALARM)
                    .putExtra(AlarmClock.EXTRA_HOUR, data.getInt("hour"))
                    .putExtra(AlarmClock.EXTRA_MINUTES, data.getInt("minute"))
                    .putExtra(AlarmClock.EXTRA_SKIP_UI, false)
                launch(context, intent, "시계 앱에 알람을 전달했습니다. 등록 결과를 확인해 주세요.")
            }
            "timer" -> {
                val seconds = data.getInt("seconds")
                // The limit is 1 second to 86400 seconds, so 0 or 90000 is rejected.
                require(seconds in 1..86400)
                val intent = Intent(AlarmClock.ACTION_SET_TIMER)
                    .putExtra(AlarmClock.EXTRA_LENGTH, data.getInt("seconds"))
                    .putExtra(AlarmClock.EXTRA_SKIP_UI, false)
                launch(context, intent, "시계 앱에 타이머를 전달했습니다. 시작 결과를 확인해 주세요.")
            }
            "search" -> launch(
                context,
                Intent(Intent.ACTION_VIEW, searchUri(data.getString("query"))),
                "네이버 검색을 열었습니다."
            )
            "map" -> openMap(context, mapUri(context, data.getString("query")))
            "route" -> {
                CommandMemory.open(context, result)
                "목적지 후보를 선택해 주세요."
            }
            "screen" -> {
                // Screen control needs its own consent on top of the login check at the start of
                // execute.
                if (!AppSettings(context).screenCommandsAllowed) return@runCatching "앱의 음성 명령에서 화면 제어 설명을 확인하고 동의해 주세요."
                screen?.execute(data) ?: "Belvotro 접근성 서비스를 켜 주세요."
            }
            "shortcut" -> startShortcut(context, result)
            else -> "이 화면에서 실행할 수 없는 명령입니다."
        }
    }.getOrDefault("명령 값을 확인할 수 없어 실행하지 않았습니다.")

    private fun startShortcut(context: Context, result: CommandResult): String {
        if (running.value != null) return "진행 중인 단축 작업을 먼저 중단해 주세요."
        val steps = result.data.getJSONArray("steps")
        // An empty array or one with more than 20 steps throws, and execute turns that into its
        // fallback message.
        require(steps.length() in 1..20)
        val commands = (0 until steps.length()).map { steps.getJSONObject(it) }
        // Every step is validated before anything runs, so one bad step rejects the whole shortcut
        // and no step executes.
        commands.forEach { step ->
            val action = step.getString("action")
            val value = step.optString("value")
            require(action in listOf("app", "search", "map", "back", "home", "scroll_up", "scroll_down"))
            require(value.length <= 300)
            // The value must be dotted: "com.example.app" passes, but "app" fails because at least
            // one dot segment is required.
            if (action == "app") require(value.matches(Regex("[a-zA-Z][a-zA-Z0-9_]*(?:\\.[a-zA-Z0-9_]+)+")))
        }
        // This snapshot is compared before each step; if the identity changed or access was lost,
        // the shortcut ends silently.
        val identity = CommandMemory.identity(context)
        running.value = result.requestId
        shortcutJob = scope.launch {
            try {
                commands.forEachIndexed { index, step ->
                    ensureActive()
                    if (identity != CommandMemory.identity(context)
                        || !AppEntry.allowed(AppSettings(context))
                    ) return@launch
                    val action = step.getString("action")
                    val value = step.optString("value")
                    val text = when (action) {
                        "app" -> context.packageManager.getLaunchIntentForPackage(value)?.let {
                            launch(context, it, "앱을 열었습니다.")
                        } ?: "앱이 설치돼 있지 않습니다."
                        "search" -> execute(context, CommandResult(result.requestId, "", "search", JSONObject().put("query", value)))
                        "map" -> execute(context, CommandResult(result.requestId, "", "map", JSONObject().put("query", value)))
                        else -> execute(context, CommandResult(result.requestId, "", "screen", JSONObject().put("action", action)))
                    }
                    // With three steps, the first step shows "1/3: " followed by its result text.
                    status.value = "${index + 1}/${commands.size}: $text"
                    // Only texts with the success endings continue; any other message ends the
                    // shortcut after it appears in status.
                    if (!text.endsWith("열었습니다.") && !text.endsWith("실행했습니다.") && text != "스크롤했습니다.") return@launch
                    // The pause runs only between steps, never after the last one.
                    if (index < commands.lastIndex) delay(450)
                }
            } finally {
                // The request id is compared first, so running is not cleared if it already holds
                // a different request.
                if (running.value == result.requestId) running.value = null
            }
        }
        return "단축 작업을 시작했습니다. 닫기 또는 중단으로 멈출 수 있습니다."
    }

    fun searchUri(query: String): Uri = "https://search.naver.com/search.naver"
        .toUri().buildUpon().appendQueryParameter("query", query).build()

    fun mapUri(context: Context, query: String): Uri =
        "nmap://search".toUri().buildUpon()
            .appendQueryParameter("query", query)
            .appendQueryParameter("appname", context.packageName)
            .build()

    @Suppress("MagicNumber")
    fun routeUri(
        context: Context,
        data: JSONObject,
        place: JSONObject,
        source: JSONObject? = null
    ): Uri {
        require(data.optString("mode") in listOf("public", "car", "walk", "bicycle"))
        // lat 37.5 with lng 127.0 passes, while lng 121.0 throws; this method has no runCatching,
        // so the exception reaches the caller.
        require(place.getDouble("lat") in 31.43..44.35 && place.getDouble("lng") in 122.37..132.0)
        return "nmap://route/${data.getString("mode")}".toUri().buildUpon()
            .appendQueryParameter("dlat", place.getDouble("lat").toString())
            .appendQueryParameter("dlng", place.getDouble("lng").toString())
            .appendQueryParameter("dname", place.getString("name"))
            .appendQueryParameter("appname", context.packageName)
            .apply {
                if (source != null) {
                    require(source.getDouble("lat") in 31.43..44.35 && source.getDouble("lng") in 122.37..132.0)
                    appendQueryParameter("slat", source.getDouble("lat").toString())
                    appendQueryParameter("slng", source.getDouble("lng").toString())
                    appendQueryParameter("sname", source.getString("name"))
                }
            }.build()
    }

    fun openMap(context: Context, uri: Uri): String {
        val intent = Intent(Intent.ACTION_VIEW, uri).setPackage("com.nhn.android.nmap")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Because setPackage limits the intent to that one package, a missing app gives the
        // install message instead of opening another handler.
        return if (intent.resolveActivity(context.packageManager) != null) {
            launch(context, intent, "네이버 지도를 열었습니다.")
        } else {
            "네이버 지도가 설치돼 있지 않습니다. Play 스토어에서 네이버 지도를 설치해 주세요."
        }
    }

    private fun launch(context: Context, intent: Intent, success: String): String {
        // Failures become messages and are never thrown, so a shortcut step receives text it can
        // check.
        if (intent.resolveActivity(context.packageManager) == null)
            return "이 작업을 지원하는 앱이 설치돼 있지 않습니다."
        return try {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            success
        } catch (_: Exception) {
            "앱을 열 수 없습니다."
        }
    }
}
