/*
 * Runs the command screen. It takes shared plain text, drives the voice or typed command
 * controller, shows each result by its kind, edits saved phrases, notes and shortcuts, and records
 * the screen-control consent. onStart connects the controller and onStop cancels and disconnects
 * it, so the connection exists only while the screen is visible. A calendar result goes from its
 * button through launchConfirm to registerCalendar, which calls token. token may show Google's
 * consent screen and wait on a deferred that the authorize callback completes. GoogleLoginSession
 * lets one sign-in run at a time, and vm.calendarBusy disables the calendar controls while it
 * runs. The companion's helpers only read and write Compose state holders passed in by Content.
 */
package org.belvotro.app

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.ResolveInfo
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.google.android.gms.auth.api.identity.AuthorizationResult
import com.google.android.gms.auth.api.identity.Identity
import java.time.DateTimeException
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONArray
import org.json.JSONObject

class CommandActivity : ComponentActivity() {
    /**
     * Resolved through ViewModelProvider on first access, so the same instance is returned across
     * recreations of this activity for as long as its ViewModel store lives.
     */
    internal val vm: CommandViewModel by lazy { ViewModelProvider(this)[CommandViewModel::class.java] }
    private val account: AccountViewModel by lazy { ViewModelProvider(this)[AccountViewModel::class.java] }
    /**
     * The deferred that token awaits while the consent screen is open; it is set just before
     * launch and taken back by the authorize callback, so at most one is outstanding.
     */
    private var authResult: CompletableDeferred<AuthorizationResult>? = null
    /**
     * Registered as a field initializer because the Activity Result API needs registration before
     * the activity starts. A non-OK result or missing data fails the waiting call as cancelled
     * sign-in. If reading the authorization from the returned intent throws, it fails as a
     * calendar authorization error. Otherwise the deferred gets the parsed result.
     */
    private val authorize = registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) {
            result ->
        val pending = authResult
        // Cleared before completing, so the finally block in token sees the field already
        // released; if no deferred is waiting, for example after recreation, every completion is a
        // no-op through the safe call.
        authResult = null
        // Either check alone counts as cancellation: RESULT_OK with a null intent is treated the
        // same as the user backing out.
        if (result.resultCode != RESULT_OK || result.data == null) pending?.completeExceptionally(ApiFailure("google_login_cancelled"))
        else runCatching { Identity.getAuthorizationClient(this).getAuthorizationResultFromIntent(result.data) }
            .onSuccess { pending?.complete(it) }
            .onFailure { pending?.completeExceptionally(ApiFailure("calendar_authorization_failed")) }
    }

    /**
     * Only a grant starts the command, and only if the account is still valid when the callback
     * arrives; a denial does nothing and leaves the button to ask again.
     */
    private val permissions = registerForActivityResult(ActivityResultContracts.RequestPermission()) { allowed ->
        if (allowed && vm.valid()) vm.controller.start(vm.reference)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppEntry.initialize(this)
        account.load()
        // Only on a fresh launch, so recreating the activity with the same intent does not hand
        // the shared text to receiveShare a second time.
        if (savedInstanceState == null && intent.action == Intent.ACTION_SEND &&
            intent.type == "text/plain") {
            intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString()?.let(vm::receiveShare)
        }
        setContent {
            BelvotroTheme {
                Content()
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of intent see this share rather than the one
        // that first launched the activity.
        setIntent(intent)
        if (intent.action == Intent.ACTION_SEND && intent.type == "text/plain") {
            intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString()?.let(vm::receiveShare)
        }
    }

    override fun onStart() {
        super.onStart()
        // Paired with disconnect in onStop; every start of the screen opens the controller
        // connection again.
        vm.controller.connect()
    }

    override fun onStop() {
        // Cancels before disconnecting, so no work is left running on a dropped connection while
        // the activity is stopped. A running shortcut goes on: its steps open other apps, which
        // stop this screen.
        vm.controller.cancel(stopShortcut = false)
        vm.controller.disconnect()
        super.onStop()
    }

    // Requests calendar access for the account, asking the user for consent when Google needs it.
    internal suspend fun token(accountName: String): String {
        // Gets an access token in up to two steps. The authorization Task is bridged into this
        // coroutine: success resumes with the result and failure throws its exception. If Google
        // needs consent, the pending intent is launched and the call suspends on a fresh deferred
        // until the authorize callback completes it. When no consent is needed, the first result
        // is used directly.
        val first = suspendCancellableCoroutine<AuthorizationResult> { continuation ->
            vm.calendar.authorization(accountName)
                .addOnSuccessListener(continuation::resume)
                .addOnFailureListener(continuation::resumeWithException)
        }
        val result = if (first.hasResolution()) {
            val pending = CompletableDeferred<AuthorizationResult>()
            authResult = pending
            try {
                // requireNotNull throws if a result reports a resolution but carries no pending
                // intent.
                authorize.launch(IntentSenderRequest.Builder(requireNotNull(first.pendingIntent).intentSender).build())
                pending.await()
            } finally {
                // Cleared only if still this call's deferred, so a cancelled wait does not wipe a
                // newer request that replaced it.
                if (authResult === pending) authResult = null
            }
        } else first
        // A missing token and a token of only spaces both end as calendar_authorization_failed
        // rather than returning an unusable string.
        return result.accessToken?.takeIf(String::isNotBlank) ?: throw ApiFailure("calendar_authorization_failed")
    }

    /**
     * Creates the event, or with checkOnly only looks it up. Busy or invalid state and a missing
     * or non-calendar result return silently; a bad email or missing acknowledgement sets a
     * message instead. The signed-in identity and time zone are captured before suspending and
     * compared after the token arrives. The result is dropped if the identity changed, and a zone
     * change stops the request, so a token for one user never writes another user's event and
     * times are never read in the wrong zone.
     */
    suspend fun registerCalendar(checkOnly: Boolean) {
        if (vm.calendarBusy || !vm.valid()) return
        if (!Regex("[^\\s@]+@[^\\s@]+\\.[^\\s@]+").matches(vm.calendarAccount)) {
            vm.calendarMessage = "등록할 Google 계정 이메일을 입력해 주세요."
            return
        }
        if (!vm.calendarAcknowledged) {
            vm.calendarMessage = "모호한 날짜·시간을 보완하고 확인해 주세요."
            return
        }
        val result = vm.result ?: return
        if (result.kind != "calendar") return
        val owner = vm.identity
        // Compared with the zone after sign-in, since consent can take long enough for the device
        // zone to change.
        val zone = ZoneId.systemDefault()
        // Inputs are captured before the sign-in so later edits don't change the request
        val account = vm.calendarAccount
        val title = vm.calendarTitle
        val start = vm.calendarStart
        val end = vm.calendarEnd
        val location = vm.calendarLocation
        // Only one Google sign-in may run at a time
        val session = Any()
        // If another sign-in holds the session this returns before calendarBusy is set, so nothing
        // here needs undoing.
        if (!GoogleLoginSession.acquire(session)) return
        vm.calendarBusy = true
        // Clears any earlier local cancel so it does not abort this new attempt.
        vm.calendar.resetCancellation()
        try {
            val token = token(account)
            // A changed or signed-out identity ends the call quietly; finally still clears busy
            // and releases the session.
            if (!vm.valid(owner)) return
            if (ZoneId.systemDefault() != zone) {
                vm.calendarMessage = "시간대가 바뀌었습니다. 날짜·시각을 다시 확인해 주세요."
                return
            }
            // Shown before the network call, because a cancel after this point may leave an event
            // created on the server.
            vm.calendarMessage = "등록 중입니다. 취소 후에도 이미 전송한 일정의 생성 여부를 확인합니다."
            // result.requestId is passed with the captured inputs rather than the live fields, so
            // edits made during consent do not change what is sent.
            val message = vm.calendar.createOrCheck(token, account, calendarOwner(this), result.requestId, title, start, end, location, zone, checkOnly)
            if (vm.valid(owner)) vm.calendarMessage = message
        } catch (_: CancellationException) {
            vm.calendar.cancel()
            throw CancellationException()
        } catch (error: Exception) {
            // IllegalArgumentException and DateTimeException get the date-format message; every
            // other failure gets the connection message. Both are shown only if the identity is
            // unchanged.
            if (vm.valid(owner)) vm.calendarMessage = if (error is IllegalArgumentException || error is DateTimeException) {
                "날짜·시각을 YYYY-MM-DDTHH:MM 형식으로 확인해 주세요. 종료는 시작보다 늦어야 합니다."
            }
            else "캘린더 연결을 완료하지 못했습니다. 권한 취소·Google Play 서비스·Calendar API 설정을 확인해 주세요."
        } finally {
            // Runs on every path after acquire, including cancellation, so the buttons re-enable
            // and the next sign-in can start.
            vm.calendarBusy = false
            GoogleLoginSession.release(session)
        }
    }

    /**
     * Looks up an attempt whose outcome is unknown by its fixed event id, with a token for the
     * attempt's account; nothing is created.
     */
    internal suspend fun checkPendingCalendar(attempt: JSONObject) {
        // Same guards as registerCalendar, without the email, acknowledgement and zone checks,
        // because the attempt already names its account. A missing "account" key gives an empty
        // string from optString, which token passes on as is. Cancellation is rethrown unchanged
        // and is not followed by a local calendar cancel.
        if (vm.calendarBusy || !vm.valid()) return
        val owner = vm.identity
        val session = Any()
        if (!GoogleLoginSession.acquire(session)) return
        vm.calendarBusy = true
        try {
            val token = token(attempt.optString("account"))
            if (vm.valid(owner)) vm.calendarMessage = vm.calendar.checkPending(token, attempt)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            if (vm.valid(owner)) vm.calendarMessage = "캘린더 연결을 완료하지 못했습니다. 권한 취소·Google Play 서비스·Calendar API 설정을 확인해 주세요."
        } finally {
            vm.calendarBusy = false
            GoogleLoginSession.release(session)
        }
    }

    /** 바로가기 액션의 표시 이름을 돌려준다. 모르는 액션이면 빈 문자열이다. */
    fun shortcutLabel(action: String) = mapOf("app" to "앱 열기", "search" to "네이버 검색", "map" to "네이버 지도", "back" to "뒤로", "home" to "홈", "scroll_up" to "위로 스크롤", "scroll_down" to "아래로 스크롤")[action] ?: ""

    /**
     * Command screen: voice and typed commands, their results, saved phrases, notes and
     * shortcuts, and the screen-control consent.
     */
    @Composable
    internal fun Content() {
        // Four flows are collected only while the lifecycle is at least started; each new value
        // recomposes the parts of the screen that read it.
        val session by AppEntry.state.collectAsStateWithLifecycle()
        val command by vm.controller.state.collectAsStateWithLifecycle()
        val turn by Session.state.collectAsStateWithLifecycle()
        val running by CommandActions.running.collectAsStateWithLifecycle()
        val note by CommandActions.status.collectAsStateWithLifecycle()
        val scope = rememberCoroutineScope()
        val deleteOpen = remember { mutableStateOf(false) }
        // Seeded once from settings; afterwards the checkbox keeps both this state and the setting
        // in step, and a change made elsewhere shows only after this composable leaves and
        // returns.
        val allowed = remember { mutableStateOf(vm.settings.screenCommandsAllowed) }
        val appOpen = remember { mutableStateOf(false) }
        // Reload the saved items whenever the entry page or the signed-in identity changes.
        LaunchedEffect(session, vm.identity) { if (vm.valid()) vm.load() }
        Column(
            Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing).imePadding().verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
                Text("음성 명령", style = MaterialTheme.typography.titleLarge)
                TextButton({ finish() }) { Text("채팅으로") }
            }
            Text("글·문구·답장·일정·검색·메모·화면 이동. 메시지는 직접 전송해 주세요.")
            if (!vm.valid()) {
                Text("로그인과 이용 동의를 먼저 완료해 주세요.")
                Button({ startActivity(Intent(this@CommandActivity, MainActivity::class.java)) }) { Text("로그인 화면") }
            }
            if (vm.reference.isNotEmpty()) {
                // Each edit is cut to 8,000 characters; a longer paste keeps only its start.
                OutlinedTextField(vm.reference, { vm.reference = it.take(8_000) }, Modifier.fillMaxWidth(), label = { Text("참고 화면") }, maxLines = 5)
                Text("공유 내용은 참고 자료입니다. 답장 의도를 아래에 입력하거나 말해 주세요.")
            }
            OutlinedTextField(vm.instruction, { vm.instruction = it.take(8_000) }, Modifier.fillMaxWidth(), label = { Text("직접 명령") }, minLines = 2)
            // Both buttons stay disabled while Session.activeId is set, so a second command cannot
            // start while one is active.
            Row(horizontalArrangement = Arrangement.spacedBy(spacing), verticalAlignment = Alignment.Top) {
                Button({
                    // Without the microphone permission, the first press only requests it; the
                    // permission callback starts the command once it is granted.
                    if (hasMicrophonePermission(this@CommandActivity)) vm.controller.start(vm.reference) else permissions.launch(Manifest.permission.RECORD_AUDIO)
                }, enabled = vm.valid() && Session.activeId == null) { Text("말해서 실행") }
                OutlinedButton({ vm.controller.start(vm.reference, vm.instruction) }, enabled = vm.valid() && vm.instruction.isNotBlank() && Session.activeId == null) { Text("이 명령 실행") }
            }
            // Progress is shown only while the controller is open and has no result yet; the
            // partial transcript appears once it has text.
            if (command.open && command.result == null) {
                Text(command.message)
                if (turn.partial.isNotBlank()) Text(turn.partial)
                Row(verticalAlignment = Alignment.Top) {
                    // Stopping is offered only while recording; cancel is always available in this
                    // state.
                    if (turn.stage == Stage.RECORDING) Button({ vm.controller.stop() }) { Text("말 끝냄") }
                    TextButton({ vm.controller.cancel() }) { Text("취소") }
                }
            }
            // vm.result decides the block below; "결과 닫기" at the end clears it for every kind.
            vm.result?.let { plan ->
                Text("명령: ${plan.instruction}")
                when (plan.kind) {
                    "note" -> Text("아래 제목과 본문을 확인한 뒤 계정에 저장해 주세요.")
                    "draft" -> {
                        // Keyed by requestId, so edits survive recomposition but reset to the new
                        // text when a different result arrives.
                        val editable = remember(plan.requestId) { mutableStateOf(plan.text) }
                        OutlinedTextField(editText(editable), { setEditText(editable, it.take(8_000)) }, Modifier.fillMaxWidth(), label = { Text("초안") }, minLines = 3)
                        Row(verticalAlignment = Alignment.Top) {
                            Button({
                                if (vm.valid()) {
                                    // The copy is skipped when the account is no longer valid, and
                                    // no message is shown then.
                                    getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("Belvotro", editText(editable)))
                                    vm.notifyMessage("복사했습니다.")
                                }
                            }) { Text("복사") }
                            TextButton({ vm.keepDraft(editText(editable)) }) { Text("초안에 넣기") }
                        }
                    }
                    "calendar" -> {
                        Text("Google 기본 캘린더에 일정 한 개를 등록합니다. 로그인과 별도의 권한 연결이 필요합니다.")
                        // Each needs_input entry is shown verbatim as a hint of what the user must
                        // fill in.
                        plan.data.optJSONArray("needs_input")?.let { needs ->
                            for (index in 0 until needs.length()) Text(needs.getString(index))
                        }
                        OutlinedTextField(vm.calendarTitle, { vm.calendarTitle = it.take(120) }, Modifier.fillMaxWidth(), enabled = !vm.calendarBusy, label = { Text("일정 제목") })
                        // Besides storing the start, this fills an empty end one hour later when
                        // the start parses.
                        OutlinedTextField(vm.calendarStart, { onCalendarStartChanged(this@CommandActivity, this, it) }, Modifier.fillMaxWidth(), enabled = !vm.calendarBusy, label = { Text("시작 날짜·시간 YYYY-MM-DD HH:MM") })
                        OutlinedTextField(vm.calendarEnd, { vm.calendarEnd = it }, Modifier.fillMaxWidth(), enabled = !vm.calendarBusy, label = { Text("종료 날짜·시간 선택") })
                        OutlinedTextField(vm.calendarLocation, { vm.calendarLocation = it.take(300) }, Modifier.fillMaxWidth(), enabled = !vm.calendarBusy, label = { Text("장소·참고 URL 선택") })
                        OutlinedTextField(vm.calendarAccount, { vm.calendarAccount = it }, Modifier.fillMaxWidth(), enabled = !vm.calendarBusy, label = { Text("여러 Google 계정이 연결된 경우 계정 이메일 선택") })
                        // The zone shown is the one registerCalendar captures; if it changes
                        // during sign-in, the request stops and asks for a recheck.
                        Text("시간대: ${java.time.ZoneId.systemDefault().id}")
                        Row(verticalAlignment = Alignment.Top) {
                            Checkbox(vm.calendarAcknowledged, { vm.calendarAcknowledged = it }, enabled = !vm.calendarBusy)
                            Text("날짜·오전/오후·종료·등록 계정을 확인했습니다.")
                        }
                        Text(vm.calendarMessage)
                        Row(verticalAlignment = Alignment.Top) {
                            val health = vm.capability
                            // Registration needs the acknowledgement and calendar_available
                            // reported as true; a missing capability object keeps the button
                            // disabled.
                            Button({ launchConfirm(scope, this@CommandActivity) }, enabled = !vm.calendarBusy && vm.valid() && vm.calendarAcknowledged && health?.optBoolean("calendar_available") == true) { Text("이 일정 등록") }
                            TextButton({ launchCancel(scope, this@CommandActivity) }, enabled = !vm.calendarBusy && vm.valid()) { Text("연결과 대기 상태 지우기") }
                        }
                        if (vm.capability?.optBoolean("calendar_available") != true) {
                            Text("Google 연결이 서버에 설정되지 않았거나 연결 상태를 확인하지 못했습니다. 연결을 확인해 주세요.")
                        }
                        if (vm.calendarBusy) TextButton({ vm.calendar.cancel() }) { Text("로컬 대기만 취소") }
                    }
                    "route" -> {
                        // Keyed by requestId, so a chip chosen for one route does not carry over
                        // to the next result.
                        val selection = remember(plan.requestId) { mutableStateOf<JSONObject?>(null) }
                        val origin = plan.data.optString("source_query")
                        val variants = plan.data.optJSONArray("sources")
                        val mode = mapOf("car" to "자동차", "walk" to "도보", "bicycle" to "자전거", "public" to "대중교통")[plan.data.optString("mode")]
                        Text("이동수단: $mode. 출발지: ${origin.ifBlank { "현재 위치" }}")
                        variants?.let { options ->
                            for (index in 0 until options.length()) {
                                val option = options.getJSONObject(index)
                                // JSONObject does not override equals, so selection is an identity
                                // match; it holds across recompositions because getJSONObject
                                // returns the same stored object each time.
                                FilterChip(resultJson(selection) == option, { showResultJson(option, selection) }, { Text(chipLabel(option)) })
                            }
                        }
                        // An origin was named but no candidate sources came back, so the user must
                        // choose the origin in the map app.
                        if (origin.isNotBlank() && (variants == null || variants.length() == 0)) {
                            Text("출발지 좌표를 확인하지 못했습니다. 지도 앱에서 출발지를 선택해 주세요.")
                        }
                        plan.data.optJSONArray("places")?.let { destinations ->
                            if (destinations.length() > 0) {
                                for (index in 0 until destinations.length()) {
                                    val place = destinations.getJSONObject(index)
                                    OutlinedButton(
                                        { if (vm.valid()) vm.notifyMessage(CommandActions.openMap(this@CommandActivity, CommandActions.routeUri(this@CommandActivity, plan.data, place, resultJson(selection)))) },
                                        enabled = origin.isBlank() || resultJson(selection) != null,
                                    ) { Text(routeLabel(place)) }
                                }
                            }
                        }
                        // The search fallback shows when there are no destinations or when a named
                        // origin could not be resolved. For example, two places with an unresolved
                        // origin show the disabled place buttons and this search button together.
                        if (plan.data.optJSONArray("places").let { it == null || it.length() == 0 } || (origin.isNotBlank() && (variants == null || variants.length() == 0))) {
                            Text("목적지 좌표를 확인하지 못했습니다. 네이버 지도 검색으로 연결합니다. 길찾기가 완료된 상태는 아닙니다.")
                            Button({ if (vm.valid()) vm.notifyMessage(CommandActions.openMap(this@CommandActivity, CommandActions.mapUri(this@CommandActivity, plan.data.optString("query")))) }) { Text("네이버 지도 검색") }
                        }
                    }
                    "clarify" -> Text(plan.data.optString("message"))
                    "restore", "undo" -> Text(command.message)
                    "screen" -> Text(command.message)
                    else -> {
                        // Any other kind waits for an explicit press before the controller runs
                        // it.
                        Button({ vm.controller.runConfirmed() }) { Text("실행") }
                        Text(command.message)
                    }
                }
                // Closing is blocked while a calendar call runs, so its result is not dropped
                // mid-flight.
                TextButton({ vm.clearResult() }, enabled = !vm.calendarBusy) { Text("결과 닫기") }
            }
            // A non-null running value shows the live status with a stop control.
            running?.let {
                Text(note)
                Button({ CommandActions.stop() }) { Text("실행 중지") }
            }
            HorizontalDivider()
            Row(horizontalArrangement = Arrangement.spacedBy(spacing), verticalAlignment = Alignment.Top) {
                // Switching kind first resets the form with fresh and then loads the new list, so
                // fields from the old kind do not leak into the new one.
                listOf("phrases" to "문구", "notes" to "메모", "shortcuts" to "단축 작업").forEach { (value, label) ->
                    FilterChip(vm.kind == value, { vm.kind = value; vm.fresh(); vm.load() }, { Text(label) }, enabled = !vm.busy)
                }
            }
            OutlinedTextField(vm.query, { vm.query = it.take(120) }, Modifier.fillMaxWidth(), label = { Text("검색") })
            Row(verticalAlignment = Alignment.Top) { TextButton({ vm.load() }, enabled = !vm.busy) { Text("검색") }; TextButton({ vm.fresh() }, enabled = !vm.busy) { Text("새로 만들기") } }
            vm.items.forEach { item -> TextButton({ vm.select(item) }, enabled = !vm.busy) { Text(itemLabel(item)) } }
            OutlinedTextField(vm.title, { vm.title = it.take(120) }, Modifier.fillMaxWidth(), enabled = !vm.busy, label = { Text("제목") })
            // Notes have no trigger field, and shortcuts replace the text body with the step
            // editor below.
            if (vm.kind != "notes") {
                OutlinedTextField(vm.trigger, { vm.trigger = it.take(120) }, Modifier.fillMaxWidth(), enabled = !vm.busy, label = { Text("호출어·검색어") })
            }
            if (vm.kind != "shortcuts") {
                OutlinedTextField(vm.text, { vm.text = it.take(8_000) }, Modifier.fillMaxWidth(), enabled = !vm.busy, label = { Text("내용") }, minLines = 3)
            } else {
                Text("앱·검색·지도·뒤로·홈·스크롤을 지정한 순서로 한 번씩 실행합니다. 버튼 클릭은 단축 작업에 포함하지 않습니다.")
                // Removing a step rebuilds the list without that index; later steps shift up and
                // renumber.
                vm.steps.forEachIndexed { index, step -> Text("${index + 1}. ${shortcutLabel(step.first)}: ${step.second}"); TextButton({ vm.steps = vm.steps.filterIndexed { current, _ -> current != index } }, enabled = !vm.busy) { Text("삭제") } }
                // Remembered per composition and not stored in the ViewModel: the chosen action
                // starts as "search" and the argument and menu state start empty.
                val kind = remember { mutableStateOf("search") }
                val value = remember { mutableStateOf("") }
                val open = remember { mutableStateOf(false) }
                Box { OutlinedButton({ setShowWifiOverlay(open, true) }) { Text("동작: ${shortcutLabel(meetingResult(kind))}") }
                    DropdownMenu(showWifiOverlay(open), { setShowWifiOverlay(open, false) }) {
                        listOf("app", "search", "map", "back", "home", "scroll_up", "scroll_down").forEach { action ->
                            DropdownMenuItem({ menuItemLabel(this@CommandActivity, action) }, { setMeetingResult(kind, action); setShowWifiOverlay(open, false) })
                        }
                    }
                }
                // Only app, search and map take an argument; the other actions store an empty
                // value when added.
                if (meetingResult(kind) in listOf("app", "search", "map")) OutlinedTextField(guidanceText(value), { setGuidanceText(value, it.take(300)) }, Modifier.fillMaxWidth(), label = { fieldSuffix(kind) })
                if (meetingResult(kind) == "app") TextButton({ setShowMediaPassword(appOpen, !showMediaPassword(appOpen)) }) { Text("앱 선택") }
                if (showMediaPassword(appOpen) && meetingResult(kind) == "app") {
                    // Queried once while the picker stays shown and sorted by the label loaded
                    // from the package manager.
                    val launchables = remember {
                        packageManager.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0).sortedBy { it.loadLabel(packageManager).toString() }
                    }
                    launchables.forEach { app ->
                        TextButton({ setGuidanceText(value, app.activityInfo.packageName); setShowMediaPassword(appOpen, false) }) { appButtonLabel(app, this@CommandActivity) }
                    }
                }
                // At most 20 steps. Each step is a pair of action and argument; for example,
                // adding "back" stores ("back", "").
                Button({ vm.steps = vm.steps + ("${meetingResult(kind)}" to if (meetingResult(kind) in listOf("app", "search", "map")) guidanceText(value) else "") }, enabled = !vm.busy && vm.steps.size < 20) { Text("단계 추가") }
                if (vm.steps.isNotEmpty()) OutlinedButton({
                    // Steps are serialized as {"action","value"} objects and run at once under a
                    // new id with kind "shortcut"; this does not save them to the account.
                    val value = JSONArray().apply { vm.steps.forEach { put(JSONObject().put("action", it.first).put("value", it.second)) } }
                    vm.notifyMessage(CommandActions.execute(this@CommandActivity, CommandResult(vm.newId(), "", "shortcut", JSONObject().put("title", vm.title).put("steps", value))))
                }, enabled = vm.valid()) { Text("작업 시작") }
            }
            Row(verticalAlignment = Alignment.Top) {
                // Saving needs the account auth mode and a non-blank title besides a valid
                // session.
                Button({ vm.save() }, enabled = !vm.busy && vm.valid() && vm.settings.authMode == "account" && vm.title.isNotBlank()) { Text("계정에 저장") }
                // Delete is offered only when vm.version is above zero.
                if (vm.version > 0) TextButton({ deleteOpen.value = true }, enabled = !vm.busy) { Text("삭제…") }
            }
            if (vm.message.isNotBlank()) Text(vm.message)
            // Each attempt whose outcome is unknown gets its own check button; the check uses that
            // attempt's account.
            vm.calendar.pending().forEach { item ->
                Text("등록 여부 확인이 필요한 일정 · ${item.optString("account")}")
                TextButton({ launchWithJson(scope, this@CommandActivity, item) }, enabled = vm.valid() && !vm.calendarBusy) { Text("등록 확인") }
            }
            HorizontalDivider()
            Text("화면 제어는 접근성 서비스로 화면의 이동 요소를 기기 안에서 찾습니다. 화면 전체를 서버로 전송하지 않습니다. 음성으로 뒤로·홈·스크롤·검색 등 허용된 이동을 실행합니다. 전송·결제·삭제·권한 변경 버튼은 지원하지 않습니다.")
            Row(verticalAlignment = Alignment.Top) {
                // A change updates both the on-screen state and the stored setting, so the two
                // never differ after a tap.
                Checkbox(
                    checked = allowed.value,
                    onCheckedChange = { value ->
                        allowed.value = value
                        vm.settings.screenCommandsAllowed = value
                    },
                )
                Text("화면 제어 사용에 동의합니다.")
            }
            TextButton({ startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)) }) { Text("접근성 설정 열기") }
        }
        // Confirming closes the dialog before calling delete; dismissing outside the dialog only
        // closes it.
        if (deleteOpen.value) AlertDialog(
            { deleteOpen.value = false },
            confirmButton = { TextButton({ deleteOpen.value = false; vm.delete() }) { Text("삭제") } },
            dismissButton = { CommandActivityContentButton(deleteOpen)() },
            title = { Text("${vm.title} 삭제") },
            text = { Text("계정에서 비활성화합니다. 저장된 데이터를 완전히 지우려면 데이터 삭제를 사용하세요.") },
        )
    }

    /**
     * Holds no state of its own: each helper reads or writes a Compose state holder that Content
     * passes in, so the state still lives in Content's remember calls.
     */
    companion object {

        // ============ 弹窗开关状态 ============

        @JvmStatic
        private fun showWifiOverlay(state: MutableState<Boolean>): Boolean = state.value

        @JvmStatic
        internal fun setShowWifiOverlay(state: MutableState<Boolean>, value: Boolean) {
            state.value = value
        }

        @JvmStatic
        private fun showMediaPassword(state: MutableState<Boolean>): Boolean = state.value

        @JvmStatic
        private fun setShowMediaPassword(state: MutableState<Boolean>, value: Boolean) {
            state.value = value
        }

        @JvmStatic
        private fun showEmptyTxt(state: MutableState<Boolean>): Boolean = state.value

        @JvmStatic
        private fun setShowEmptyTxt(state: MutableState<Boolean>, value: Boolean) {
            state.value = value
        }

        // ============ 日历确认 ============

        @JvmStatic
        private fun editText(state: MutableState<String>): String = state.value

        /**
         * Only an ISO value with a T separator parses, so partial typing leaves the end blank. A
         * start ending in T23:30 yields an end of 00:30 on the next day. Once the end has text it
         * is never overwritten, so later start edits do not move it.
         */
        @JvmStatic
        private fun onCalendarStartChanged(activity: CommandActivity, scope: ColumnScope, value: String) {
            activity.vm.calendarStart = value
            if (activity.vm.calendarEnd.isBlank()) {
                // 默认 1 小时后
                val end = runCatching {
                    LocalDateTime.parse(value).plusHours(1).toString()
                }.getOrNull()
                if (end != null) activity.vm.calendarEnd = end
            }
        }

        /**
         * Passes checkOnly as false, so this path may create the event.
         */
        @JvmStatic
        private fun launchConfirm(scope: CoroutineScope, activity: CommandActivity) {
            // Confirmation runs in a coroutine on the caller's scope; if that scope is cancelled
            // first, registerCalendar may never run or may stop partway.
            scope.launch {
                activity.registerCalendar(false)
            }
        }

        /**
         * Runs cancelCalendar in the screen's scope, so it stops if the composable leaves first.
         */
        @JvmStatic
        private fun launchCancel(scope: CoroutineScope, activity: CommandActivity) {
            scope.launch {
                activity.vm.cancelCalendar()
            }
        }

        // ============ 结果 JSON ============

        @JvmStatic
        private fun resultJson(state: MutableState<JSONObject?>): JSONObject? = state.value

        // 把选中的 JSON 写入状态
        @JvmStatic
        private fun showResultJson(json: JSONObject?, state: MutableState<JSONObject?>) {
            // Takes its arguments in the opposite order from setResultJson; a null value clears
            // the chip selection.
            setResultJson(state, json)
        }

        // ============ 文本与模式状态 ============

        @JvmStatic
        internal fun meetingResult(state: MutableState<String>): String = state.value

        @JvmStatic
        private fun guidanceText(state: MutableState<String>): String = state.value

        @JvmStatic
        private fun fromCourseMode(state: MutableState<Boolean>): Boolean = state.value

        @JvmStatic
        private fun setFromCourseMode(state: MutableState<Boolean>, value: Boolean) {
            state.value = value
        }

        /**
         * Starts the lookup for one attempt; any guard in checkPendingCalendar that fails makes
         * this a no-op.
         */
        @JvmStatic
        private fun launchWithJson(scope: CoroutineScope, activity: CommandActivity, json: JSONObject) {
            scope.launch {
                activity.checkPendingCalendar(json)
            }
        }

        // ============ 页面与语音状态 ============

        @JvmStatic
        private fun entryPage(state: State<EntryPage>): EntryPage = state.value

        @JvmStatic
        private fun commandUi(state: State<CommandUi>): CommandUi = state.value

        @JvmStatic
        private fun voiceState(state: State<VoiceState>): VoiceState = state.value

        @JvmStatic
        private fun displayText(state: State<String>): String = state.value

        @JvmStatic
        private fun subText(state: State<String>): String = state.value

        @JvmStatic
        private fun setEditText(state: MutableState<String>, value: String) {
            state.value = value
        }

        @JvmStatic
        private fun setResultJson(state: MutableState<JSONObject?>, json: JSONObject?) {
            state.value = json
        }

        @JvmStatic
        private fun setMeetingResult(state: MutableState<String>, value: String) {
            state.value = value
        }

        @JvmStatic
        private fun setGuidanceText(state: MutableState<String>, value: String) {
            state.value = value
        }

        // ============ 표시 이름 ============

        private fun chipLabel(source: JSONObject): String = source.optString("name")

        /**
         * optString gives an empty label when "name" is missing.
         */
        private fun routeLabel(place: JSONObject): String = place.optString("name")

        /**
         * Untitled items show as empty buttons, because a missing "title" gives an empty string.
         */
        private fun itemLabel(item: JSONObject): String = item.optString("title")

        /**
         * An action that shortcutLabel does not know renders as an empty menu item.
         */
        @Composable
        private fun menuItemLabel(activity: CommandActivity, action: String) {
            Text(activity.shortcutLabel(action))
        }

        /**
         * The field label follows the chosen action: a package name for app, a search term for
         * search and map.
         */
        @Composable
        private fun fieldSuffix(kind: MutableState<String>) {
            Text(if (meetingResult(kind) == "app") "앱 패키지 이름" else "검색어")
        }

        /**
         * The app label is loaded each time this composes.
         */
        @Composable
        private fun appButtonLabel(app: ResolveInfo, activity: CommandActivity) {
            Text(app.loadLabel(activity.packageManager).toString())
        }
    }
}

/**
 * The horizontal gap shared by the two button rows in Content.
 */
private val spacing = 8.dp
