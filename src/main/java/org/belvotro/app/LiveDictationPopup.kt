/*
 * A floating panel for one dictation request that shows the live transcript, a recording clock and
 * control buttons, and stays tied to the Session id and generation captured when it is built. The
 * owner passes each new VoiceState to render, which updates the text, the draft, the buttons and
 * the clock, then calls updateLayout. Swipes, long-presses and changes to maximumHeightPx also go
 * through updateLayout, which sizes the scroll area, and layoutChanged tells the owner the size
 * may have changed. Button actions run only while this popup still matches the active request. The
 * tick runnable re-posts itself every second on the main handler while recording and attached, and
 * dispose clears any pending callbacks.
 */
package org.belvotro.app

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.ScrollView
import android.widget.TextView
import java.util.Locale

@SuppressLint("ViewConstructor")
internal class LiveDictationPopup(
    context: Context,
    stop: () -> Unit,
    cancel: () -> Unit,
    close: () -> Unit,
    // Called whenever the popup's size may have changed.
    private val layoutChanged: () -> Unit = {}
) : LinearLayout(context) {

    private val settings = AppSettings(context)
    private val handler = Handler(Looper.getMainLooper())
    // Snapshot of the request this popup belongs to; currentRequest compares it with the live
    // Session values.
    private val requestId = Session.activeId
    private val generation = Session.generation
    private var state = VoiceState()
    private var expanded = false
    private var optionsOpen = false
    // The setter raises any value below 48dp to 48dp and relayouts only when the value changes.
    // onMeasure uses it as the height cap, and updateLayout switches to the compact single row
    // when it is below 104dp.
    var maximumHeightPx: Int = dp(260)
        set(value) {
            val bounded = value.coerceAtLeast(dp(48))
            if (field != bounded) {
                field = bounded
                updateLayout()
                requestLayout()
            }
        }

    private val header = LinearLayout(context).apply {
        gravity = Gravity.CENTER_VERTICAL
        isFocusable = false
    }
    private val wave = ImageView(context).apply {
        setImageDrawable(VoiceToolbarIcon(VoiceToolbarIcon.Kind.LIVE))
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }
    private val clock = TextView(context).apply {
        textSize = 12f
        gravity = Gravity.CENTER_VERTICAL
        setTextColor(Color.rgb(174, 183, 191))
        isFocusable = false
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }
    private val transcript = TextView(context).apply {
        textSize = 14f
        setTextColor(Color.WHITE)
        setPadding(0, dp(8), dp(4), dp(8))
        isFocusable = false
    }
    private val draft = TextView(context).apply {
        textSize = 13f
        setTextColor(Color.LTGRAY)
        isFocusable = false
    }
    private val scroll = ScrollView(context).apply {
        isFocusable = false
        isFillViewport = false
        isVerticalScrollBarEnabled = true
    }
    private val raw = RadioButton(context).apply {
        text = appText(R.string.toolbar_live_original)
        setTextColor(Color.WHITE)
        isFocusable = false
    }
    private val cleanup = RadioButton(context).apply {
        text = appText(R.string.toolbar_live_refined)
        setTextColor(Color.WHITE)
        isFocusable = false
    }
    private val options = LinearLayout(context).apply {
        gravity = Gravity.CENTER_VERTICAL
        isFocusable = false
        addView(raw, LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        addView(cleanup, LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
    }
    private val expandButton = icon(VoiceToolbarIcon.Kind.EXPAND, R.string.toolbar_live_expand) {
        setExpanded(!expanded)
    }
    private val cancelButton = icon(VoiceToolbarIcon.Kind.CANCEL, R.string.ui_cancel_9bc1) {
        // The stage check stops a tap that is already in flight after a state change from
        // cancelling a request that has finished.
        if (currentRequest() && state.stage in setOf(
                Stage.STARTING,
                Stage.RECORDING,
                Stage.PROCESSING
            )
        ) {
            cancel()
        }
    }
    private val stopButton = icon(VoiceToolbarIcon.Kind.STOP, R.string.ui_stop_78c3, blue = true) {
        // Stop is accepted only while recording and before finalization is frozen, which matches
        // the enabled state that render sets.
        if (currentRequest() &&
            state.stage == Stage.RECORDING &&
            !state.finalizationFrozen
        ) {
            stop()
        }
    }
    private val closeButton = icon(VoiceToolbarIcon.Kind.CANCEL, R.string.ui_close_a159) {
        close()
    }

    // Shows whole seconds since recordingStartedAt as minutes and seconds, so 75 s becomes
    // "01:15". Minutes do not wrap, so 3700 s shows "61:40". A start time of zero or less shows
    // "00:00".
    private val tick = object : Runnable {
        override fun run() {
            val seconds = if (state.recordingStartedAt > 0) {
                ((SystemClock.elapsedRealtime() - state.recordingStartedAt) / 1_000).coerceAtLeast(0)
            } else {
                0L
            }
            val text = String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60)
            // Skips setting the text when it has not changed, which happens on most repeated
            // ticks.
            if (clock.text.toString() != text) clock.text = text
            // The chain ends by itself once recording stops or the view is detached.
            if (state.stage == Stage.RECORDING && isAttachedToWindow) {
                handler.postDelayed(this, 1_000)
            }
        }
    }

    init {
        orientation = VERTICAL
        isFocusable = false
        setPadding(dp(12), dp(4), dp(8), dp(8))
        background = GradientDrawable().apply {
            setColor(Color.rgb(25, 34, 56))
            cornerRadius = dp(18).toFloat()
            setStroke(dp(1), Color.rgb(54, 82, 137))
        }
        elevation = dp(8).toFloat()

        header.addView(wave, LayoutParams(dp(24), dp(28)))
        header.addView(clock, LayoutParams(0, dp(48), 1f).apply { marginStart = dp(8) })
        listOf(expandButton, cancelButton, stopButton, closeButton).forEach {
            header.addView(it, LayoutParams(dp(48), dp(48)))
        }
        addView(header)

        val content = LinearLayout(context).apply {
            orientation = VERTICAL
            isFocusable = false
            addView(transcript)
            addView(draft)
        }
        scroll.addView(content)
        addView(scroll)
        addView(options)
        // The options row and the draft start hidden; updateLayout and render decide when to show
        // them.
        options.visibility = GONE
        draft.visibility = GONE

        // A long-press toggles the options row. The popup re-renders so the draft visibility and
        // text height follow, then notifies the owner.
        setOnLongClickListener {
            optionsOpen = !optionsOpen
            render(state)
            layoutChanged()
            true
        }
        // Sends a long-press on the transcript to the popup so it also toggles the options.
        transcript.setOnLongClickListener {
            performLongClick()
        }

        // These locals are captured by the listener and carry the state of one gesture from its
        // down event to its up event.
        var gestureY = 0f
        var multiTouch = false
        scroll.setOnTouchListener { _, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    gestureY = event.rawY
                    multiTouch = false
                }
                MotionEvent.ACTION_POINTER_DOWN -> multiTouch = true
                // Only a one-finger release counts. With density 1, a press at y=500 and a release
                // at y=450 gives delta -50, which is below -28, so the popup expands. A downward
                // swipe collapses it only when the text is scrolled to the top, so scrolling back
                // through long text does not collapse it.
                MotionEvent.ACTION_UP -> {
                    if (!multiTouch && event.pointerCount == 1) {
                        val delta = event.rawY - gestureY
                        if (!expanded && delta < -dp(28)) {
                            setExpanded(true)
                        } else if (expanded && delta > dp(28) && scroll.scrollY == 0) {
                            setExpanded(false)
                        }
                    }
                }
                MotionEvent.ACTION_CANCEL -> multiTouch = true
            }
            // Returning false lets the ScrollView still handle its own scrolling.
            false
        }
        raw.setOnClickListener {
            // A choice is sent to Session only for the current request and only while the radio is
            // enabled.
            if (currentRequest() && raw.isEnabled) Session.selectFinalization(settings, "raw")
        }
        cleanup.setOnClickListener {
            if (currentRequest() && cleanup.isEnabled) Session.selectFinalization(settings, "cleanup")
        }
        updateLayout()
    }

    // A null id never matches. Both the id and the generation must match, so a popup left over
    // from an earlier session ignores taps.
    private fun currentRequest(): Boolean = requestId != null &&
        requestId == Session.activeId && generation == Session.generation

    // Builds a 48dp round header button. The blue flag gives the button a filled background
    // instead of a transparent one.
    private fun icon(
        kind: VoiceToolbarIcon.Kind,
        description: Int,
        blue: Boolean = false,
        action: () -> Unit
    ) = ImageButton(context).apply {
        setImageDrawable(VoiceToolbarIcon(kind))
        contentDescription = appText(description)
        // Buttons are tap-only and never take focus.
        isFocusable = false
        isFocusableInTouchMode = false
        setPadding(dp(12), dp(12), dp(12), dp(12))
        background = GradientDrawable().apply {
            setColor(if (blue) Color.rgb(35, 72, 216) else Color.TRANSPARENT)
            cornerRadius = dp(24).toFloat()
        }
        setOnClickListener { action() }
    }

    private fun setExpanded(value: Boolean) {
        // Returns early when nothing changes, so the owner is not notified for no reason.
        if (expanded == value) return
        expanded = value
        updateLayout()
        layoutChanged()
    }

    private fun updateLayout() {
        // When the available height is small, header and text sit side by side
        // in a single row instead of being stacked.
        val compact = maximumHeightPx < dp(104)
        orientation = if (compact) HORIZONTAL else VERTICAL
        header.layoutParams = LayoutParams(
            if (compact) dp(96) else ViewGroup.LayoutParams.MATCH_PARENT,
            dp(48)
        )
        wave.visibility = if (compact) GONE else VISIBLE
        clock.visibility = if (compact) GONE else VISIBLE
        expandButton.visibility = if (compact) GONE else VISIBLE

        val headerChrome = dp(60)
        val optionsChrome = if (optionsOpen && !compact) dp(48) else 0
        // With density 1 and a height of 260, the collapsed height is min(64, 200) = 64 and the
        // expanded height is 156. With a height of 120, options open and the popup expanded,
        // 120-60-48 = 12 is raised to 28, so the height is 28. In compact mode a height of 80
        // gives max(36, 68) = 68.
        val textLimit = if (compact) {
            dp(36).coerceAtLeast(maximumHeightPx - dp(12))
        } else {
            minOf(dp(if (expanded) 156 else 64), (maximumHeightPx - headerChrome - optionsChrome).coerceAtLeast(dp(28)))
        }
        scroll.layoutParams = if (compact) {
            LayoutParams(0, textLimit, 1f)
        } else {
            LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, textLimit)
        }
        options.visibility = if (optionsOpen && !compact) VISIBLE else GONE
        expandButton.setImageDrawable(
            VoiceToolbarIcon(
                if (expanded) VoiceToolbarIcon.Kind.COLLAPSE else VoiceToolbarIcon.Kind.EXPAND
            )
        )
        expandButton.contentDescription = appText(if (expanded) R.string.toolbar_live_collapse else R.string.toolbar_live_expand)
    }

    fun render(value: VoiceState) {
        state = value
        // This is measured before the text changes, so auto-scroll happens only if the user was
        // already within 4dp of the end.
        val atBottom = scroll.scrollY + scroll.height >= transcript.height - dp(4)
        // The final result text wins over the partial text. Blank text falls back to a waiting
        // hint while recording, and to the state message otherwise.
        val visible = value.result?.text ?: value.partial
        val displayed = visible.ifBlank {
            if (value.stage == Stage.RECORDING) appText(R.string.toolbar_live_waiting) else value.message
        }
        if (transcript.text.toString() != displayed) {
            transcript.text = displayed
            // The scroll is posted so it runs after the new text has been laid out.
            if (atBottom) scroll.post { scroll.fullScroll(View.FOCUS_DOWN) }
        }

        // The draft shows only when one exists, the mode is not "raw", there is no result yet and
        // the options are open. Its text is cleared to empty under the same conditions, except for
        // the options check.
        draft.visibility = if (
            value.draft != null && value.finalization != "raw" && value.result == null && optionsOpen
        ) VISIBLE else GONE
        draft.text = value.draft?.takeIf { value.finalization != "raw" && value.result == null }?.let {
            appText(R.string.dictation_draft, it.text) +
                if (it.review) "\n" + appText(R.string.ui_please_check_the_meaning_and_numbers_e11e) else ""
        }.orEmpty()

        // The stop button is visible for STARTING and RECORDING, but it is enabled only in
        // RECORDING with finalization not frozen. A disabled button is dimmed to 0.4.
        val stopping = value.stage in setOf(Stage.STARTING, Stage.RECORDING)
        // The mode radios only show the current selection; they stay disabled here.
        raw.isEnabled = false
        cleanup.isEnabled = false
        raw.isChecked = value.finalization == "raw"
        // Any finalization value other than "raw" shows as refined.
        cleanup.isChecked = !raw.isChecked
        raw.alpha = if (raw.isEnabled) 1f else 0.4f
        cleanup.alpha = if (cleanup.isEnabled) 1f else 0.4f
        stopButton.visibility = if (stopping) VISIBLE else GONE
        stopButton.isEnabled = value.stage == Stage.RECORDING && !value.finalizationFrozen
        stopButton.alpha = if (stopButton.isEnabled) 1f else 0.4f
        cancelButton.visibility = if (value.stage in setOf(Stage.STARTING, Stage.RECORDING, Stage.PROCESSING)) VISIBLE else GONE
        // Close appears only after the request has ended, in IDLE or ERROR.
        closeButton.visibility = if (value.stage in setOf(Stage.IDLE, Stage.ERROR)) VISIBLE else GONE
        updateLayout()

        // Removing the pending tick before restarting keeps a single chain running. In STARTING
        // the clock updates once and does not repeat.
        handler.removeCallbacks(tick)
        if (stopping && isAttachedToWindow) tick.run()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Never grow taller than maximumHeightPx.
        super.onMeasure(
            widthMeasureSpec,
            MeasureSpec.makeMeasureSpec(maximumHeightPx, MeasureSpec.AT_MOST)
        )
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Restarts the clock if the popup is attached again in the middle of a recording.
        if (state.stage == Stage.RECORDING) tick.run()
    }

    override fun onDetachedFromWindow() {
        handler.removeCallbacks(tick)
        super.onDetachedFromWindow()
    }

    // The result is truncated toward zero, so 28dp at density 2.625 gives 73 px.
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    fun dispose() {
        // Removes every callback and message posted through this handler, including a scheduled
        // tick.
        handler.removeCallbacksAndMessages(null)
    }
}
