package org.belvotro.app

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.time.LocalDateTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

class CommandActivity : ComponentActivity() {

    /**
     * Each accessor just reads or writes the passed state, so callers own the state and its
     * lifetime.
     */
    companion object {

        // ============ 弹窗开关状态 ============

        @JvmStatic
        private fun showWifiOverlay(state: MutableState<Boolean>): Boolean = state.value

        @JvmStatic
        internal fun setShowWifiOverlay(state: MutableState<Boolean>, value: Boolean) {
            // Writing a MutableState makes Compose recompose whatever reads it, so the overlay
            // opens or closes on the next frame.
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

        @JvmStatic
        private fun onCalendarStartChanged(activity: CommandActivity, scope: ColumnScope, value: String) {
            // The start is stored even when it cannot be parsed, so the field keeps whatever was
            // typed.
            activity.vm.calendarStart = value
            // A default end is filled in only while the end is blank, so an end the user already
            // chose is never overwritten when the start changes again.
            if (activity.vm.calendarEnd.isBlank()) {
                // 默认 1 小时后
                val end = runCatching {
                    // LocalDateTime.parse takes ISO-8601 local date-time text such as
                    // "2024-05-01T09:30"; adding one hour gives "2024-05-01T10:30", and crossing
                    // midnight rolls the date forward.
                    LocalDateTime.parse(value).plusHours(1).toString()
                }.getOrNull()
                if (end != null) activity.vm.calendarEnd = end
            }
        }

        @JvmStatic
        private fun launchConfirm(scope: CoroutineScope, activity: CommandActivity) {
            // Confirmation runs in a coroutine on the caller's scope; if that scope is cancelled
            // first, confirmCalendar may never run or may stop partway.
            scope.launch {
                activity.vm.confirmCalendar()
            }
        }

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
            // A null json clears the shown result, since the state holds a nullable object.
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

        @JvmStatic
        private fun launchWithJson(scope: CoroutineScope, activity: CommandActivity, json: JSONObject) {
            scope.launch {
                activity.vm.runCommand(json)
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
    }
}
