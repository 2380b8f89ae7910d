/*
 * Builds a black, height-capped vertical panel that shows a voice edit's state and actions, and
 * rebuilds its child views from a VoiceEditUi and VoiceState on each render call. render caches
 * the last hand setting, ui, stage and message. When none of these changed, it only updates the
 * live partial-transcript label; otherwise it clears the panel and rebuilds a scrolling content
 * area above a OneHandActionRow. Button clicks go to VoiceEditController, and ActionHandLock is
 * held while busy or recording and released on detach.
 */
package org.belvotro.app

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

internal class VoiceEditPanel(context: Context, private val controller: VoiceEditController) : LinearLayout(context) {
    /**
     * Height cap: 144dp in landscape, 180dp otherwise. It is read once at construction and is a
     * var, so callers can change it before the next layout pass.
     */
    var maxPanelHeight = dp(if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) 144 else 180)
    init {
        orientation = VERTICAL; setPadding(dp(12),dp(8),dp(12),dp(8)); importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        contentDescription = appText(R.string.voice_edit_panel); isFocusable = false; setBackgroundColor(Color.BLACK)
    }
    /**
     * These fields are the cache for render's change check. partial keeps the live transcript
     * label so it can be updated without a rebuild.
     */
    private var lastHand = ""; private var lastUi: VoiceEditUi? = null; private var lastStage: Stage? = null; private var lastMessage: String? = null; private var partial: TextView? = null
    /**
     * Truncates to whole pixels; for example, 12dp at density 2.75 gives 33px.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Measure the content unconstrained first, then clamp its height to maxPanelHeight.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
        // With an UNSPECIFIED parent only the cap applies; otherwise the smaller of the cap and
        // the parent size wins. For example, with a 495px cap and a 400px parent limit, allowed is
        // 400.
        val allowed = if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) maxPanelHeight else minOf(maxPanelHeight, MeasureSpec.getSize(heightMeasureSpec))
        // The second pass fixes the height exactly, so the weighted ScrollView gets only the space
        // left after the action row.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(minOf(measuredHeight, allowed), MeasureSpec.EXACTLY))
    }
    override fun onDetachedFromWindow() { ActionHandLock.update(this, false); super.onDetachedFromWindow() }
    fun render(ui: VoiceEditUi, voice: VoiceState) {
        // This runs before the early return, so the lock is refreshed on every call.
        ActionHandLock.update(this, ui.busy || voice.stage == Stage.RECORDING)
        val hand = AppSettings(context).actionHand
        // Equality here relies on VoiceEditUi's equals. If only the partial text differs, just
        // that label changes and the view tree is kept.
        if (lastHand == hand && lastUi == ui && lastStage == voice.stage && lastMessage == voice.message) { partial?.apply { text = voice.partial; visibility = if (voice.partial.isBlank()) View.GONE else View.VISIBLE }; return }
        // Cleanup mode is announced first, then translation, else the default panel description.
        contentDescription = appText(if (ui.automaticCleanup) R.string.text_cleanup_current else if (ui.translationLanguage != null) R.string.text_translate_current else R.string.voice_edit_panel); lastHand = hand; lastUi = ui; lastStage = voice.stage; lastMessage = voice.message; removeAllViews(); partial = null
        val panelContent = LinearLayout(context).apply { orientation = VERTICAL; isFocusable = false }
        // Zero height with weight 1 lets the scroll area take the space left after the action row.
        addView(ScrollView(context).apply { isFocusable = false; addView(panelContent) }, LayoutParams(-1, 0, 1f))
        val actionRow = OneHandActionRow(context).apply { setPadding(0, dp(6), 0, 0) }
        addView(actionRow, LayoutParams(-1, -2))
        val layout = panelContent; val row = actionRow; val target = ui.target
        fun label(value:String, muted:Boolean=false) = TextView(context).apply { text=value; textSize=if(muted)12f else 14f; setTextColor(if(muted)Color.rgb(190,190,195) else Color.rgb(245,245,247)); isFocusable=false; setPadding(0,0,0,dp(4)); layout.addView(this) }
        // Full-width buttons go into the scrolling content; the rest go into the action row under
        // the given HandAction role.
        fun button(value:String, enabled:Boolean=true, full:Boolean=false, action:HandAction=HandAction.AUXILIARY, onClick:()->Unit) = Button(context).apply { text=value; textSize=14f; isAllCaps=false; isFocusable=false; setTextColor(Color.WHITE); background=KeyboardKeyDrawable(true); setPadding(dp(12),dp(4),dp(12),dp(4)); handAction(enabled); setOnClickListener { onClick() }; if(full) layout.addView(this,LayoutParams(-1,-2)) else row.action(this,action) }
        if (target != null) { label(targetScopeSummary(target.scope, target.text), true); if (ui.result == null) label(targetSnippet(target.text), true) }
        // Only "ko" and "en" have their own names; any other code shows the Japanese name.
        ui.translationLanguage?.let { label(appText(R.string.text_translation_language, when(it){"ko"->"한국어";"en"->"English";else->"日本語"}), true) }
        val result = ui.result
        if (result == null && target != null) {
            // Plain voice edits show the speak prompt while recording, then voice.message, falling
            // back to ui.message when it is blank. Cleanup and translation always show ui.message.
            val resultLiveMessage = if (ui.translationLanguage == null && !ui.automaticCleanup) if (voice.stage == Stage.RECORDING) appText(R.string.voice_edit_speak) else voice.message.ifBlank { ui.message } else ui.message
            label(resultLiveMessage); partial = label(voice.partial).apply { visibility = if (voice.partial.isBlank()) View.GONE else View.VISIBLE }
            // Sends STOP with the active session id to RecordingService; it does nothing when no
            // session is active.
            if (voice.stage == Stage.RECORDING) button("■ ${appText(R.string.ui_stop_78c3)}",true,false,HandAction.PRIMARY){Session.activeId?.let{context.startService(Intent(context,RecordingService::class.java).setAction("STOP").putExtra("requestId",it))}}
        } else {
            // The message shows only without a result, or when the result is blocked, has no
            // edits, or is being undone.
            if (ui.message.isNotBlank() && (result == null || result.blocked || result.edits.isEmpty() || ui.undo)) label(ui.message)
            if (result != null) {
                val selected = controller.selectedEdits()
                // This is a preview of the target with the selected edits applied. It is null when
                // blocked or when there is no selection or no target.
                val selectedText = if (result.blocked || selected == null || target == null) null else editedText(target.text, selected)
                // In the undo state the preview is shown only for translation. An empty preview
                // shows a deletion notice naming the scope.
                if (selectedText != null && (!ui.undo || ui.translationLanguage != null)) if (selectedText.isEmpty()) label("${targetScopeName(target?.scope ?: "")}의 글이 삭제됩니다.") else label(appText(R.string.voice_edit_after, selectedText))
                if (!ui.undo) {
                    button("복사", !result.blocked && selectedText?.isNotEmpty() == true && !ui.busy, action=HandAction.COPY){controller.copy()}
                    // Apply needs a non-empty selection and not busy, and the preview must differ
                    // from the original text.
                    button(appText(R.string.voice_edit_apply), !result.blocked && selected != null && selected.isNotEmpty() && !ui.busy && selectedText != target?.text, action=HandAction.PRIMARY) { controller.apply() }
                    when { result.blocked || selected == null || selected.isEmpty() -> label("적용할 수정안이 없습니다. 명령과 대상 범위를 확인해 주세요.", true); selectedText == target?.text -> label("적용할 수정안이 없습니다. 명령과 대상 범위를 확인해 주세요.", true); selectedText != null && selectedText.isEmpty() -> label("삭제 결과는 빈 글이므로 복사할 수 없습니다.", true) }
                }
                target?.let { layout.collapsedDetails("원문 보기", it.text) }
                if (ui.translationLanguage == null) { val instruction = result.instruction.ifBlank { appText(R.string.voice_edit_cleanup_instruction) }; layout.collapsedDetails("인식 명령 보기", instruction) }
                // Edits with a choiceGroup are alternatives the user toggles; the others are
                // applied directly.
                val choices = result.edits.filter { it.choiceGroup != null }
                if (choices.isNotEmpty() && !ui.undo) {
                    // True when any alternative's start is missing from its group's chosen set, so
                    // the button offers select-all. Once every alternative is chosen, it offers
                    // clearing.
                    val nextCandidate = choices.any { span -> span.start !in (ui.chosen[span.choiceGroup] ?: emptySet()) }
                    val labelResource = if (nextCandidate) R.string.voice_edit_select_all else R.string.voice_edit_clear_selection
                    button(appText(labelResource),!ui.busy && !ui.undo,true){controller.chooseAll()}
                }
                if (ui.translationLanguage == null) {
                    val directChanges = result.edits.filter { it.choiceGroup == null }
                    layout.collapsedDetails("수정 내역 보기", directChanges.joinToString("\n"){"${it.start+1}: ${it.old} → ${it.new.ifEmpty { appText(R.string.voice_edit_deleted) }}"})
                    // Each alternative becomes a full-width toggle with a check or circle prefix
                    // and a 1-based position. requireNotNull holds because choices was filtered on
                    // a non-null group.
                    choices.forEach { span -> button("${if (span.start in (ui.chosen[span.choiceGroup] ?: emptySet())) "✓ " else "○ "}${span.start+1}: ${span.old} → ${span.new.ifEmpty { appText(R.string.voice_edit_deleted) }}",!ui.busy && !ui.undo,true){controller.choose(requireNotNull(span.choiceGroup), span.start)} }
                }
            }
        }
        // Learned words are non-blank, single-line replacements of at most 120 chars,
        // deduplicated. Checking the box merges them into the dictionary, keeps the first 100
        // distinct words, and disables the box so they cannot be added twice.
        if (ui.undo) { button(appText(R.string.voice_edit_undo),!ui.busy,action=HandAction.PRIMARY){controller.undo()}; button("최초 원문", !ui.busy){controller.restoreOriginal()}; val learned=(controller.selectedEdits()?:emptyList()).map{it.new}.filter{it.isNotBlank()&&it.length<=120&&'\n' !in it}.distinct(); if(ui.translationLanguage==null && learned.isNotEmpty()) layout.addView(CheckBox(context).apply{text=appText(R.string.voice_edit_dictionary);textSize=14f;setTextColor(Color.WHITE);buttonTintList=ColorStateList.valueOf(Color.rgb(112,155,245));isFocusable=false;setOnCheckedChangeListener{_,on->if(on){val app=AppSettings(context);app.setDictionary((app.words()+learned).distinct().take(100).joinToString("\n"));isEnabled=false}}}) }
        // This reads Cancel before a result exists and Close after. While busy it stays enabled
        // only when there is no result yet.
        button(appText(if(result==null) R.string.ui_cancel_9bc1 else R.string.ui_close_a159),!ui.busy||result==null,action=HandAction.CLOSE){controller.cancel()}
    }
}
