/*
 * Shows an AI writing result (status line, target scope, candidate text, source text) and forwards
 * each button tap to `WritingAssistController`. Keys from a custom keyboard reach the `EditText`
 * through `typeInput`, `deleteInput` and `submitInput`, which edit its text directly. The Hangul
 * and Chunjiin composers share one composing range kept in the panel. Every state change must come
 * through `render`, which sets texts, visibility and enabled flags and holds `ActionHandLock`
 * while open and busy. `onDetachedFromWindow` releases that lock.
 */
package org.belvotro.app

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.icu.text.BreakIterator
import android.text.InputType
import android.view.MotionEvent
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

class WritingAssistPanel(
    context: Context,
    private val controller: WritingAssistController,
    private val allowText: Boolean = true,
) : LinearLayout(context) {
    private val status = TextView(context).apply { textSize = 14f; setTextColor(Color.WHITE) }
    private val target = TextView(context).apply { textSize = 12f; setTextColor(0xFFB9CBC5.toInt()); isFocusable = false }
    private val source = TextView(context).apply { textSize = 13f; setTextColor(0xFFB9CBC5.toInt()) }
    private val candidate = TextView(context).apply { textSize = 16f; setTextColor(Color.WHITE) }
    private val input = EditText(context).apply {
        hint = "글쓰기 요청 또는 후속 수정"
        textSize = 15f
        setTextColor(Color.WHITE); setHintTextColor(0xFFB9CBC5.toInt()); inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        minLines = 1; maxLines = 3
        // Any touch first ends composition, because the caret may move and the stored composing
        // range would then point at the wrong text; returning false lets the `EditText` still
        // handle the touch.
        setOnTouchListener { _, ev -> if (ev.actionMasked == MotionEvent.ACTION_DOWN) flushInput(); false }
    }
    private val hangul = HangulComposer(); private val chunjiin = ChunjiinComposer()
    /**
     * -1 means nothing is being composed; otherwise [composingStart, composingEnd) is the
     * composer's uncommitted text, which the next keystroke overwrites.
     */
    private var composingStart = -1; private var composingEnd = -1
    private val send = button("요청 보내기") { submitInput() }
    private val apply = button("적용") { controller.apply() }
    private val again = button("다시 말하기") { controller.followupVoice() }
    private val text = button("텍스트로 수정") { controller.promptFollowup() }
    private val enhance = button("더 정교하게\n추가 처리") { controller.enhance() }
    private val undo = button("되돌리기") { controller.undo() }
    private val copy = button("복사") { controller.copy() }
    private val close = button("닫기") { controller.close() }
    /**
     * Sends `STOP` with the active request id to `RecordingService`; when no session is active the
     * tap does nothing.
     */
    private val stop = button("■ 정지") {
        Session.activeId?.let { id ->
            context.startService(Intent(context, RecordingService::class.java).setAction("STOP").putExtra("requestId", id))
        }
    }
    private val actions = OneHandActionRow(context)
    private val auxiliaryActions = OneHandActionRow(context)
    private val details = LinearLayout(context).apply { orientation = VERTICAL }

    init {
        orientation = VERTICAL; setPadding(dp(10), dp(8), dp(10), dp(8)); setBackgroundColor(0xFF18231F.toInt())
        addView(status)
        val page = LinearLayout(context).apply { orientation = VERTICAL }
        page.addView(target)
        page.addView(candidate)
        page.addView(source)
        page.addView(details)
        page.addView(input)
        page.addView(send)
        page.addView(auxiliaryActions)
        val pageScroll = ScrollView(context).apply { addView(page) }
        addView(pageScroll, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))

        actions.action(close, HandAction.CLOSE)
        actions.action(copy, HandAction.COPY)
        // Apply and stop share the `PRIMARY` slot, and `render` never shows both at once.
        actions.action(apply, HandAction.PRIMARY)
        actions.action(stop, HandAction.PRIMARY)
        listOf(again, text, enhance, undo).forEach { auxiliaryActions.action(it, HandAction.AUXILIARY) }
        addView(actions, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        contentDescription = "AI 글쓰기 결과"
    }
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    private fun replaceInput(value: String) {
        // Replaces the composing range if there is one, else the selection. min/max copes with a
        // reversed selection, and coerceAtLeast(0) copes with -1. The caret lands after the new
        // text, e.g. range 3..4 with "가나" puts it at 5.
        val start = if (composingStart >= 0) composingStart else minOf(input.selectionStart, input.selectionEnd).coerceAtLeast(0)
        val end = if (composingEnd >= 0) composingEnd else maxOf(input.selectionStart, input.selectionEnd).coerceAtLeast(start)
        input.text.replace(start, end, value)
        input.setSelection((start + value.length))
    }

    fun flushInput() { hangul.flush(); chunjiin.flush(); composingStart = -1; composingEnd = -1 }

    fun typeInput(output: Char, korean: Boolean, chunjiinLayout: Boolean): Boolean {
        if (visibility != VISIBLE || input.visibility != VISIBLE) return false
        // On the Chunjiin layout only its base keys and space go to the composer; otherwise only
        // Korean letters do. Any other char ends composition and is inserted as typed.
        if (!(if (chunjiinLayout) output in "ㄱㄴㄷㅂㅅㅈㅇㅣㆍㅡ " else korean && output.isLetter())) {
            flushInput()
            replaceInput(output.toString())
            return true
        }
        val edit = if (chunjiinLayout) chunjiin.input(output) else hangul.input(output)
        // Start is read before `replaceInput` moves the caret. For example, start 5, committed "가"
        // and composing "ㄴ" give a composing range of 6..7.
        val start = if (composingStart >= 0) composingStart else minOf(input.selectionStart, input.selectionEnd).coerceAtLeast(0)
        replaceInput(edit.committed + edit.composing)
        composingStart = if (edit.composing.isEmpty()) -1 else start + edit.committed.length
        composingEnd = if (edit.composing.isEmpty()) -1 else composingStart + edit.composing.length
        return true
    }

    fun deleteInput(): Boolean {
        if (visibility != VISIBLE || input.visibility != VISIBLE) return false
        if (composingStart >= 0) {
            // The composer to back up is picked by whether Chunjiin holds composing text;
            // otherwise the Hangul composer gets the backspace.
            val edit = if (chunjiin.composingText.isNotEmpty()) chunjiin.backspace() else hangul.backspace()
            val start = composingStart
            replaceInput(edit.committed + edit.composing)
            composingStart = if (edit.composing.isEmpty()) -1 else start + edit.committed.length
            composingEnd = if (edit.composing.isEmpty()) -1 else composingStart + edit.composing.length
        } else {
            val text = input.text
            val start = minOf(input.selectionStart, input.selectionEnd).coerceAtLeast(0)
            val end = maxOf(input.selectionStart, input.selectionEnd).coerceAtLeast(start)
            when {
                start != end -> text.delete(start, end)
                // Finds the start of the last grapheme cluster before the caret so a surrogate
                // pair or combined sequence is removed whole. coerceAtLeast(0) guards a -1 return.
                start > 0 -> text.delete(BreakIterator.getCharacterInstance().run {
                    setText(text.toString().substring(0, start)); last(); previous().coerceAtLeast(0)
                }, start)
            }
        }
        // The key counts as handled even at position 0 with nothing to delete.
        return true
    }

    fun submitInput(): Boolean {
        if (visibility != VISIBLE || input.visibility != VISIBLE) return false
        // Composition is flushed first so the syllable being typed is part of the submitted text;
        // blank input is not sent and stays in the field.
        flushInput()
        val value = input.text.toString()
        if (value.isNotBlank()) {
            input.text.clear()
            controller.submitText(value)
        }
        return true
    }

    private fun button(label: String, action: () -> Unit) = Button(context).apply {
        text = label; isAllCaps = false; textSize = 13f; handAction(true); setOnClickListener { action() }
    }

    /**
     * Height cap, read by `onMeasure` on each pass; the default is 420dp converted at
     * construction.
     */
    var maxPanelHeight: Int = dp(420)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The panel always measures `AT_MOST` the smaller of the cap and the parent's size, or
        // just the cap when unspecified. For example, a cap of 1050px and a parent offering 800px
        // give `AT_MOST` 800.
        val available = if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) maxPanelHeight else minOf(maxPanelHeight, MeasureSpec.getSize(heightMeasureSpec))
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(available, MeasureSpec.AT_MOST))
    }

    override fun onDetachedFromWindow() {
        // Released here so detaching while busy does not leave the lock set.
        ActionHandLock.update(this, false)
        super.onDetachedFromWindow()
    }
    fun render(ui: WritingAssistUi) {
        // The lock is requested only while the panel is open and busy.
        ActionHandLock.update(this, ui.open && ui.busy)
        visibility = if (ui.open) VISIBLE else GONE
        status.text = ui.message + (ui.quoteCredits?.let { " · 예상 추가 ${it}크레딧" } ?: "")
        val newTargetScope = ui.targetScope
        target.text = targetScopeSummary(newTargetScope, ui.source)
        // The plain source snippet appears only before a candidate exists; afterwards the full
        // source goes into the collapsed details.
        source.text = if (ui.candidate == null && ui.source.isNotEmpty()) targetSnippet(ui.source) else ""
        source.visibility = if (source.text.isEmpty()) GONE else VISIBLE
        val sourceTag = if (ui.candidate == null) null else ui.source
        // The tag keeps the last source string, so the details view is rebuilt only when that
        // string (or candidate presence) changes.
        if (details.tag != sourceTag) {
            details.tag = sourceTag
            details.removeAllViews()
            if (sourceTag != null) {
                details.collapsedDetails("원문 보기", sourceTag)
            }
        }
        // An empty candidate means the target text would be deleted, so a warning is shown; a null
        // candidate shows nothing.
        candidate.text = ui.candidate?.let { if (it.isEmpty()) "${targetScopeName(ui.targetScope)}의 글이 삭제됩니다." else "결과\n$it" }.orEmpty()
        input.visibility = if (ui.awaitingText && allowText) VISIBLE else GONE
        send.visibility = input.visibility
        // Apply needs a candidate that is fresh, idle and not yet applied; enhance below follows
        // the same rule with "not yet enhanced".
        apply.isEnabled = ui.candidate != null && !ui.busy && !ui.stale && !ui.applied
        again.isEnabled = ui.candidate != null && !ui.busy && !ui.stale; text.visibility = if (allowText) VISIBLE else GONE; text.isEnabled = again.isEnabled
        enhance.isEnabled = ui.candidate != null && !ui.busy && !ui.stale && !ui.enhanced
        undo.isEnabled = ui.canUndo && !ui.busy && !ui.stale
        copy.isEnabled = ui.candidate?.isNotEmpty() == true && !ui.busy
        // Recording state is read from `Session` directly, not from `ui`.
        val recording = Session.activeId != null && Session.state.value.stage == Stage.RECORDING
        stop.visibility = if (recording) VISIBLE else GONE
        stop.handAction(recording)
        apply.visibility = if (recording) GONE else VISIBLE; copy.visibility = if (recording) GONE else VISIBLE
        close.text = if (recording) "취소" else "닫기"
        // Each listed button gets its enabled flag plus a reason. Stale wins, then busy, then copy
        // with no text, then a generic message; stop is set separately above.
        listOf(apply, again, text, enhance, undo, copy, close, send).forEach {
            it.handAction(it.isEnabled, when {
                ui.stale -> "입력창이나 글이 바뀌었습니다."
                ui.busy -> "처리가 끝난 뒤 사용할 수 있습니다."
                it == copy && ui.candidate.isNullOrEmpty() -> "복사할 글이 없습니다."
                else -> "현재 사용할 결과가 없습니다."
            })
        }
        // Visibility and enabled changes alter the rows' contents, so both rows re-lay out.
        auxiliaryActions.requestLayout()
        actions.requestLayout()
    }
}
