/*
 * Builds the black voice-command panel from a CommandUi and VoiceState, sending button taps to the
 * CommandController. render rebuilds a scrolling body plus a OneHandActionRow only when the UI
 * state, voice stage or action-hand setting changed; otherwise it just refreshes the
 * partial-transcript view kept from the last build. The panel height is capped during measuring,
 * and ActionHandLock is set from the busy or recording state, then cleared on detach.
 */
package org.belvotro.app

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

class CommandPanel(context: Context, private val controller: CommandController) : LinearLayout(context) {
    /**
     * The height is fixed by orientation at construction: 144dp in landscape, 230dp otherwise. At
     * density 2.0 that gives 288 or 460 px.
     */
    var maxPanelHeight = dp(if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) 144 else 230)
    private var last: CommandUi? = null
    private var lastHand = ""
    private var stage: Stage? = null
    private var partial: TextView? = null
    init {
        orientation = VERTICAL
        isFocusable = false
        setPadding(dp(10), dp(8), dp(10), dp(8))
        setBackgroundColor(Color.BLACK)
        contentDescription = "음성 명령 결과"
    }
    // Measure the content at its natural height, then cap it at maxPanelHeight.
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The first pass with an unspecified height lets the children report their full natural
        // height.
        val contentSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        super.onMeasure(widthMeasureSpec, contentSpec)
        // For example, with a parent limit of 300 px and maxPanelHeight of 460, the cap is 300.
        // Natural content of 500 becomes 300, and content of 200 stays 200.
        val maxHeight = if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            maxPanelHeight
        } else minOf(maxPanelHeight, MeasureSpec.getSize(heightMeasureSpec))
        // The second pass is exact, so the weighted ScrollView gets whatever height the action row
        // leaves over.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(minOf(measuredHeight, maxHeight), MeasureSpec.EXACTLY))
    }
    /**
     * Passes false for this panel, the same flag render otherwise sets from the busy or recording
     * state.
     */
    override fun onDetachedFromWindow() { ActionHandLock.update(this, false); super.onDetachedFromWindow() }
    fun render(ui: CommandUi, voice: VoiceState) {
        // Runs before the early return, so the lock follows every render, even when nothing is
        // rebuilt.
        ActionHandLock.update(this, ui.busy || voice.stage == Stage.RECORDING)
        val actionHand = AppSettings(context).actionHand
        // Unchanged state: only refresh the live partial transcript instead of rebuilding the views.
        if (lastHand == actionHand && last == ui && stage == voice.stage) {
            partial?.text = voice.partial
            return
        }
        lastHand = actionHand
        last = ui
        stage = voice.stage
        // A full rebuild drops every child, including the old partial-transcript view.
        removeAllViews()
        val body = LinearLayout(context).apply {
            orientation = VERTICAL
            isFocusable = false
        }
        addView(ScrollView(context).apply {
            isFocusable = false
            addView(body)
        }, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        val row = OneHandActionRow(context)
        addView(row)
        ui.target?.let { target ->
            label(body, targetScopeSummary(target.scope, target.text))
            // The raw target snippet only appears before a result exists.
            if (ui.result == null) label(body, targetSnippet(target.text))
        }
        label(body, ui.message)
        val result = ui.result
        // With no result yet, the panel shows the live transcript, and offers a stop button only
        // while recording.
        if (result == null) {
            partial = TextView(context).apply {
                text = voice.partial
                textSize = 14f
                setTextColor(Color.LTGRAY)
                isFocusable = false
            }
            body.addView(partial)
            if (voice.stage == Stage.RECORDING) button(body, row, "■ 정지", action = HandAction.PRIMARY) { controller.stop() }
        } else when (result.kind) {
            "screen" -> Unit
            "calendar" -> {
                label(body, "${result.data.optString("title")}\n${result.data.optString("start")} ~ ${result.data.optString("end")}\n${result.data.optString("location")}")
                button(body, row, "일정 확인", action = HandAction.PRIMARY) { controller.runConfirmed() }
            }
            "note" -> {
                label(body, "${result.data.optString("title")}\n${result.text}")
                button(body, row, "확인·저장", action = HandAction.PRIMARY) { controller.runConfirmed() }
            }
            "edit" -> {
                val choices = controller.selected()
                val blocked = result.data.optBoolean("blocked")
                // An edited preview is built only when the edit is not blocked and choices is
                // non-null. With no target, it is built from empty text.
                val edited = (if (!blocked && choices != null) editedText(ui.target?.text.orEmpty(), choices) else null)
                // An empty preview means the whole target scope would be deleted.
                edited?.let { label(body, if (it.isEmpty()) "${targetScopeName(ui.target?.scope.orEmpty())}의 글이 삭제됩니다." else "결과: $it") }
                ui.target?.let { body.collapsedDetails("원문 보기", it.text) }
                body.collapsedDetails("인식 명령 보기", result.instruction)
                // Spans without a choiceGroup get no toggle. The label shows start plus 1, so a
                // span with start 4 reads "5: old → new", and it is checked when that group's
                // chosen set contains 4.
                result.edits().forEach { span ->
                    val group = span.choiceGroup ?: return@forEach
                    val selected = ui.chosen[group].orEmpty().contains(span.start)
                    button(body, row, "${if (selected) "✓" else "○"} ${span.start + 1}: ${span.old} → ${span.new}", fullWidth = true) {
                        controller.choose(group, span.start)
                    }
                }
                // Apply needs all of these: not blocked, not busy, canApply, at least one choice,
                // and a preview that differs from the target text.
                button(
                    body,
                    row,
                    "적용",
                    !blocked && !ui.busy && ui.canApply && !choices.isNullOrEmpty() && edited != ui.target?.text,
                    action = HandAction.PRIMARY,
                ) { controller.apply() }
                // Copy also needs a non-empty preview, so a whole deletion cannot be copied.
                button(body, row, "복사", !blocked && !ui.busy && edited != null && edited.isNotEmpty(), action = HandAction.COPY) { controller.copy() }
                when {
                    // The no-change case is checked first, so the deletion notice only shows when
                    // the edit really changes something.
                    blocked || choices.isNullOrEmpty() || edited == ui.target?.text -> label(body, "적용할 수정안이 없습니다. 명령과 대상 범위를 확인해 주세요.")
                    edited != null && edited.isEmpty() -> label(body, "삭제 결과는 빈 글이므로 복사할 수 없습니다.")
                }
            }
            "draft" -> {
                label(body, result.text)
                // When the result cannot be inserted, the keep button stores it in CommandMemory
                // instead, where it is returned only under the same settings identity.
                if (ui.canApply) button(body, row, "삽입", !ui.busy && result.text.isNotEmpty(), action = HandAction.PRIMARY) { controller.apply() }
                else {
                    button(body, row, "보관") { CommandMemory.put(context, result) }
                }
                button(body, row, "복사", result.text.isNotEmpty(), action = HandAction.COPY) { controller.copy() }
            }
            "clarify" -> label(body, result.data.optString("message"))
            "undo", "restore" -> Unit
            else -> {
                // Minutes are padded to two digits, so hour 7 and minute 5 show as 7:05. Unknown
                // kinds get an empty label.
                label(body, when (result.kind) {
                    "search" -> "네이버 검색: ${result.data.optString("query")}"
                    "map", "route" -> "네이버 지도: ${result.data.optString("query")}"
                    "shortcut" -> "단축 작업: ${result.data.optString("title")}"
                    "alarm" -> "알람 ${result.data.optInt("hour")}:${result.data.optInt("minute").toString().padStart(2, '0')}"
                    "timer" -> "타이머 ${result.data.optInt("seconds")}초"
                    else -> ""
                })
                // A route result is stored and CommandActivity opened through CommandMemory.open,
                // instead of running it directly.
                if (result.kind == "route") button(body, row, "장소 선택") { CommandMemory.open(context, result) }
                else button(body, row, "실행", action = HandAction.PRIMARY) { controller.runConfirmed() }
            }
        }
        // Added last on every rebuild, so a close or cancel action is always present.
        button(body, row, if (result == null) "취소" else "닫기", action = HandAction.CLOSE) { controller.cancel() }
    }
    /**
     * Converts by truncation, so 10dp at density 2.625 gives 26.25, which becomes 26 px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
    private fun label(l: LinearLayout, s: String) = l.addView(TextView(context).apply {
        text = s
        textSize = 14f
        setTextColor(Color.WHITE)
        isFocusable = false
        setPadding(0, dp(3), 0, dp(3))
    })
    private fun button(
        l: LinearLayout,
        row: OneHandActionRow,
        s: String,
        enabled: Boolean = true,
        fullWidth: Boolean = false,
        action: HandAction = HandAction.AUXILIARY,
        f: () -> Unit,
    ) {
        val keyButton = Button(context).apply {
            text = s
            textSize = 13f
            isAllCaps = false
            isFocusable = false
            setTextColor(Color.WHITE)
            background = KeyboardKeyDrawable(true)
            setOnClickListener { f() }
            setPadding(dp(12), dp(4), dp(12), dp(4))
            handAction(enabled)
        }
        // Full-width buttons go into the scrolling body. Others go into the action row under their
        // HandAction role, with AUXILIARY as the default.
        if (fullWidth) l.addView(keyButton, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        else row.action(keyButton, action)
    }
}
