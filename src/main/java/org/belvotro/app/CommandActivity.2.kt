package org.belvotro.app

import androidx.activity.ComponentActivity
import java.time.DateTimeException
import java.time.ZoneId
import java.util.concurrent.CancellationException

class CommandActivity : ComponentActivity() {

    suspend fun registerCalendar(checkOnly: Boolean) {
        if (vm.calendarBusy || !vm.valid()) return
        // Only a rough shape check: non-space text with one "@" and a dot in the domain part.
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
        val zone = ZoneId.systemDefault()
        // Inputs are captured before the sign-in so later edits don't change the request
        val account = vm.calendarAccount
        val title = vm.calendarTitle
        val start = vm.calendarStart
        val end = vm.calendarEnd
        val location = vm.calendarLocation
        // Only one Google sign-in may run at a time
        val session = Any()
        if (!GoogleLoginSession.acquire(session)) return
        vm.calendarBusy = true
        vm.calendar.resetCancellation()
        try {
            val token = token(account)
            // Sign-in may suspend for a long time, so the owner is checked again before anything
            // is sent or shown.
            if (!vm.valid(owner)) return
            // The start and end values are read in the zone captured before sign-in, so a zone
            // change during sign-in would shift the event and the request stops instead.
            if (ZoneId.systemDefault() != zone) {
                vm.calendarMessage = "시간대가 바뀌었습니다. 날짜·시각을 다시 확인해 주세요."
                return
            }
            vm.calendarMessage = "등록 중입니다. 취소 후에도 이미 전송한 일정의 생성 여부를 확인합니다."
            val message = vm.calendar.createOrCheck(token, account, calendarOwner(this), result.requestId, title, start, end, location, zone, checkOnly)
            if (vm.valid(owner)) vm.calendarMessage = message
        } catch (_: CancellationException) {
            vm.calendar.cancel()
            // Rethrown only after cancelling the calendar request, so the coroutine still ends as
            // cancelled instead of falling into the generic error branch.
            throw CancellationException()
        } catch (error: Exception) {
            if (vm.valid(owner)) vm.calendarMessage = if (error is IllegalArgumentException || error is DateTimeException) {
                "날짜·시각을 YYYY-MM-DDTHH:MM 형식으로 확인해 주세요. 종료는 시작보다 늦어야 합니다."
            }
            else "캘린더 연결을 완료하지 못했습니다. 권한 취소·Google Play 서비스·Calendar API 설정을 확인해 주세요."
        } finally {
            // Runs on every return, including the early returns inside the try, so the busy flag
            // and the sign-in lock are always freed.
            vm.calendarBusy = false
            GoogleLoginSession.release(session)
        }
    }

    /** 바로가기 액션의 표시 이름을 돌려준다. 모르는 액션이면 빈 문자열이다. */
    fun shortcutLabel(action: String) = mapOf("app" to "앱 열기", "search" to "네이버 검색", "map" to "네이버 지도", "back" to "뒤로", "home" to "홈", "scroll_up" to "위로 스크롤", "scroll_down" to "아래로 스크롤")[action] ?: ""

}
