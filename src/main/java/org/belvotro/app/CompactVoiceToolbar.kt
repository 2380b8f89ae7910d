/*
 * Floating voice-input toolbar that rebuilds its children to match a VoiceState stage. The
 * recording layout has cancel, animated bars with an elapsed-time clock, and stop. The busy layout
 * has an optional cancel and a spinner. The idle layout has a start or copy-retry button, plus
 * edit and translate when expanded. render and setAvailableWidth store their inputs and rebuild
 * only when a signature of them changes. A main-thread handler runs the clock tick and the
 * long-press timer. dispatchTouchEvent sees every gesture before the buttons and turns it into a
 * swipe, a drag, a long press, or a click guarded against session changes.
 */
package org.belvotro.app

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * The view never changes its own expansion: it asks through onExpanded and shows the result only
 * when the caller passes it back to render.
 */
class CompactVoiceToolbar(
    context: Context,
    private val callbacks: Callbacks
) : FrameLayout(context) {
    /**
     * onMove receives whole-pixel deltas in raw screen coordinates since the previous move event,
     * not absolute positions.
     */
    data class Callbacks(
        val onStart: () -> Unit,
        val onStop: () -> Unit,
        val onCancel: () -> Unit,
        val onEdit: () -> Unit,
        val onTranslate: () -> Unit,
        val onOptions: () -> Unit,
        val onExpanded: (Boolean) -> Unit,
        val onMove: (Int, Int) -> Unit
    )
    /**
     * Both longPress and tick are posted here, so removeCallbacksAndMessages(null) in detach and
     * dispose stops both.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val slop: Int = ViewConfiguration.get(context).scaledTouchSlop
    private var state = VoiceState()
    private var expanded = false
    /**
     * Kept within 32..64 by render; it sets the icon size, while cell sets the touch target.
     */
    private var sizeDp = 40
    /**
     * Unbounded until setAvailableWidth is called, so preferredWidthPx is uncapped before then.
     */
    private var availableWidth: Int = Int.MAX_VALUE
    private var activePointer = MotionEvent.INVALID_POINTER_ID
    /**
     * tracking spans from ACTION_DOWN until up, cancel or a second pointer. consumedGesture means
     * the buttons must no longer see this gesture.
     */
    private var tracking = false
    private var consumedGesture = false
    private var swiping = false
    private var movingGesture = false
    private var pointerActionPending = false
    /**
     * Snapshot taken at ACTION_DOWN and compared in the click listener to drop presses that
     * outlived their session, request or stage.
     */
    private var downGeneration = 0L
    private var downRequest: String? = null
    private var downStage: Stage = Stage.IDLE
    private var downX = 0f
    private var downY = 0f
    /**
     * Last raw position already reported through onMove, so each move sends only the new
     * increment.
     */
    private var previousX = 0f
    private var previousY = 0f
    private var clock: TextView? = null
    private var activity: RecordingActivity? = null
    private var layoutSignature = ""
    /**
     * While set, a new touch drags the toolbar through [Callbacks.onMove]
     * instead of reaching the buttons.
     */
    var moving = false
    /**
     * Shows the copy-retry action in place of the microphone button.
     */
    var copyReady = false

    /**
     * Runs after the long-press timeout unless the touch moved past slop, became a drag or the
     * stage is busy. Child touches are cancelled first, so the button under the finger gets no
     * click on release.
     */
    private val longPress = Runnable {
        if (tracking && !consumedGesture && !busy && !movingGesture) {
            consumedGesture = true
            cancelChildTouch()
            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
            callbacks.onOptions()
        }
    }
    /**
     * Redraws the clock as mm:ss, for example 125 s elapsed gives "02:05". It reposts itself every
     * 180 ms and stops by itself once detached or out of RECORDING.
     */
    private val tick = object : Runnable {
        override fun run() {
            if (!isAttachedToWindow || state.stage != Stage.RECORDING) return
            val elapsed = if (state.recordingStartedAt > 0L) {
                ((SystemClock.elapsedRealtime() - state.recordingStartedAt) / 1_000).coerceAtLeast(0L)
            } else {
                // A non-positive start time shows 00:00; minutes are not wrapped, so 3600 s shows
                // "60:00".
                0L
            }
            val text = String.format(Locale.ROOT, "%02d:%02d", elapsed / 60, elapsed % 60)
            // The text changes about once a second while ticks come every 180 ms, so unchanged
            // text is not reassigned.
            if (clock?.text?.toString() != text) clock?.text = text
            // Each tick invalidates the bars, and that redraw advances their animation phase.
            activity?.invalidate()
            handler.postDelayed(this, 180)
        }
    }

    /**
     * Every stage other than IDLE and ERROR, RECORDING included, counts as busy.
     */
    private val busy get() = state.stage !in listOf(Stage.IDLE, Stage.ERROR)
    /**
     * At least 48dp even when sizeDp is 32–47, so small icons keep a full-size touch target.
     */
    private val cell get() = dp(sizeDp.coerceAtLeast(48))
    val preferredHeightPx: Int get() = cell
    val preferredWidthPx: Int
        get() {
            val preferred = when {
                // At density 1 with sizeDp 40, cell is 48 and 48*3+72 = 216, which is raised to
                // the 224 floor.
                state.stage == Stage.RECORDING -> (cell * 3 + dp(72)).coerceAtLeast(dp(224))
                // The extra 8dp covers the bar's 4dp padding on each side.
                busy -> cell * 2 + dp(8)
                !expanded -> cell
                else -> cell * 3 + dp(8)
            }
            // The cap wins over every floor above, including the 224dp recording minimum.
            return preferred.coerceAtMost(availableWidth)
        }

    /**
     * The container takes no focus and is hidden from accessibility; each button is exposed on its
     * own instead.
     */
    init {
        isFocusable = false
        isFocusableInTouchMode = false
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        clipChildren = false
        clipToPadding = false
    }

    fun render(state: VoiceState, expanded: Boolean, sizeDp: Int) {
        // A stage change during a touch ends that touch, so a press aimed at the old layout cannot
        // land on a rebuilt button.
        if (this.state.stage != state.stage && tracking) {
            consumedGesture = true
            handler.removeCallbacks(longPress)
            cancelChildTouch()
        }
        this.state = state
        this.expanded = expanded
        this.sizeDp = sizeDp.coerceIn(32, 64)
        // The signature holds every input that rebuild reads as layout. Other VoiceState fields,
        // such as recordingStartedAt, reach the screen only through tick or the next rebuild.
        val nextSignature = "${state.stage}:$expanded:${this.sizeDp}:${availableWidth}:${state.finalizationFrozen}:${state.realtime}:$copyReady"
        if (nextSignature != layoutSignature) {
            layoutSignature = nextSignature
            rebuild()
        }
        // Removing tick first keeps a single repost chain, and running it at once shows the clock
        // without waiting 180 ms.
        handler.removeCallbacks(tick)
        if (isAttachedToWindow && state.stage == Stage.RECORDING) tick.run()
    }

    /**
     * Caps the preferred width; the layout is rebuilt when the cap changes.
     */
    fun setAvailableWidth(px: Int) {
        // Widths of 0 or less become 1.
        val value = px.coerceAtLeast(1)
        if (availableWidth != value) { availableWidth = value; rebuild() }
    }

    private fun rebuild() {
        // Old children are discarded, so clock and activity are cleared here and set again only by
        // the recording branch; tick reaches them null-safely.
        removeAllViews(); clock = null; activity = null
        val bar = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            isFocusable = false
            // Only the multi-control layouts get the pill panel; the collapsed idle state shows
            // just the round button.
            if (busy || expanded) {
                background = pill(PANEL, BORDER)
                setPadding(dp(4), 0, dp(4), 0)
            }
        }
        addView(bar, LayoutParams(preferredWidthPx, cell, Gravity.CENTER))
        when {
            state.stage == Stage.RECORDING -> {
                bar.addView(button(VoiceToolbarIcon.Kind.CANCEL, R.string.ui_cancel_9bc1, false) { callbacks.onCancel() }, LinearLayout.LayoutParams(cell, cell))
                val status = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL; isFocusable = false }
                activity = RecordingActivity(context)
                status.addView(activity, LinearLayout.LayoutParams(dp(44), dp(28)))
                clock = TextView(context).apply {
                    setTextColor(Color.WHITE)
                    textSize = 11f
                    isFocusable = false
                    importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
                    text = "00:00"
                }
                status.addView(clock, LinearLayout.LayoutParams(-2, -2))
                // With weight 1, the status group fills the space between the cancel and stop
                // cells.
                bar.addView(status, LinearLayout.LayoutParams(0, -1, 1f))
                // The stop lambda reads the current state when clicked, as well as being disabled
                // and faded while finalization is frozen.
                val stop = button(VoiceToolbarIcon.Kind.STOP, R.string.ui_stop_78c3, true) { if (!state.finalizationFrozen) callbacks.onStop() }.apply {
                    isEnabled = !state.finalizationFrozen
                    alpha = if (isEnabled) 1f else .45f
                }
                bar.addView(stop, LinearLayout.LayoutParams(cell, cell))
            }
            busy -> {
                // INSERTING shows only the spinner, with no cancel.
                if (state.stage != Stage.INSERTING) bar.addView(button(VoiceToolbarIcon.Kind.CANCEL, R.string.ui_cancel_9bc1, false) { callbacks.onCancel() }, LinearLayout.LayoutParams(cell, cell))
                bar.addView(FrameLayout(context).apply {
                    isFocusable = false
                    addView(ProgressBar(context).apply {
                        isFocusable = false
                        indeterminateTintList = ColorStateList.valueOf(Color.WHITE)
                        contentDescription = state.message
                    }, LayoutParams(dp(24), dp(24), Gravity.CENTER))
                }, LinearLayout.LayoutParams(0, cell, 1f))
            }
            else -> {
                // copyReady takes precedence over the live icon; every idle variant calls onStart.
                bar.addView(
                    button(
                        when {
                            copyReady -> VoiceToolbarIcon.Kind.COPY
                            state.realtime -> VoiceToolbarIcon.Kind.LIVE
                            else -> VoiceToolbarIcon.Kind.MIC
                        },
                        if (copyReady) R.string.editor_copy_retry else R.string.ui_start_voice_input_7cbf,
                        true
                    ) { callbacks.onStart() },
                    LinearLayout.LayoutParams(cell, cell)
                )
                if (expanded) {
                    bar.addView(button(VoiceToolbarIcon.Kind.EDIT, R.string.voice_edit, false) { callbacks.onEdit() }, LinearLayout.LayoutParams(cell, cell))
                    bar.addView(button(VoiceToolbarIcon.Kind.TRANSLATE, R.string.text_translate_current, false) { callbacks.onTranslate() }, LinearLayout.LayoutParams(cell, cell))
                }
            }
        }
        requestLayout()
    }

    /**
     * description is a string resource id resolved through appText. The icon is sizeDp square with
     * a quarter of sizeDp as padding: sizeDp 40 leaves a 20dp glyph centred in a 48dp cell.
     */
    private fun button(kind: VoiceToolbarIcon.Kind, description: Int, blue: Boolean, action: () -> Unit): View =
        FrameLayout(context).apply {
            isFocusable = false
            isFocusableInTouchMode = false
            contentDescription = appText(description)
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
            isClickable = true
            addView(ImageView(context).apply {
                isFocusable = false
                importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
                background = if (blue) pill(PRIMARY) else null
                setPadding(dp(sizeDp / 4), dp(sizeDp / 4), dp(sizeDp / 4), dp(sizeDp / 4))
                setImageDrawable(VoiceToolbarIcon(kind))
            }, LayoutParams(dp(sizeDp), dp(sizeDp), Gravity.CENTER))
            setOnClickListener {
                // A press that began under another session, request or stage is ignored.
                val pointerOwnsAction = pointerActionPending && (
                    downGeneration != Session.generation ||
                        downRequest != Session.activeId ||
                        downStage != state.stage
                    )
                // Cleared on every click, so a later keyboard or accessibility click is not judged
                // against an old press.
                pointerActionPending = false
                if (!pointerOwnsAction) action()
            }
            accessibilityDelegate = object : View.AccessibilityDelegate() {
                override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfo) {
                    super.onInitializeAccessibilityNodeInfo(host, info)
                    // Expand and collapse are offered only when not busy, the same condition the
                    // swipe gesture uses.
                    if (!busy) info.addAction(
                        if (expanded) AccessibilityNodeInfo.AccessibilityAction.ACTION_COLLAPSE
                        else AccessibilityNodeInfo.AccessibilityAction.ACTION_EXPAND
                    )
                }
                override fun performAccessibilityAction(host: View, actionId: Int, args: Bundle?): Boolean {
                    // An accessibility click has no pointer behind it, so the flag is cleared and
                    // the click listener always runs the action.
                    if (actionId == AccessibilityNodeInfo.ACTION_CLICK) pointerActionPending = false
                    if (!busy && actionId in listOf(AccessibilityNodeInfo.AccessibilityAction.ACTION_EXPAND.id, AccessibilityNodeInfo.AccessibilityAction.ACTION_COLLAPSE.id)) {
                        callbacks.onExpanded(actionId == AccessibilityNodeInfo.AccessibilityAction.ACTION_EXPAND.id)
                        return true
                    }
                    return super.performAccessibilityAction(host, actionId, args)
                }
            }
            // Returns false while busy, which leaves the long click unhandled.
            setOnLongClickListener { if (!busy) { callbacks.onOptions(); true } else false }
        }

    /**
     * Both dimensions are measured EXACTLY at the preferred size, limited by the parent's
     * constraints through resolveSize.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(
            MeasureSpec.makeMeasureSpec(
                FrameLayout.resolveSize(preferredWidthPx, widthMeasureSpec),
                MeasureSpec.EXACTLY
            ),
            MeasureSpec.makeMeasureSpec(
                FrameLayout.resolveSize(preferredHeightPx, heightMeasureSpec),
                MeasureSpec.EXACTLY
            )
        )
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                handler.removeCallbacks(longPress)
                tracking = true
                consumedGesture = false
                swiping = false
                // The drag mode is fixed at ACTION_DOWN, so changing moving mid-gesture does not
                // affect the gesture already under way.
                movingGesture = moving
                pointerActionPending = true
                downGeneration = Session.generation
                downRequest = Session.activeId
                downStage = state.stage
                activePointer = event.getPointerId(0)
                downX = event.rawX
                downY = event.rawY
                previousX = downX
                previousY = downY
                // No long-press timer is started while busy or while dragging.
                if (!busy && !movingGesture) {
                    handler.postDelayed(longPress, ViewConfiguration.getLongPressTimeout().toLong())
                }
                // A drag gesture is kept away from the child views.
                if (movingGesture) {
                    consumedGesture = true
                    return true
                }
            }
            MotionEvent.ACTION_MOVE -> {
                // Moves from another pointer or with several pointers down are swallowed without
                // reaching the children.
                if (!tracking || event.getPointerId(0) != activePointer || event.pointerCount != 1) return true
                val deltaX = event.rawX - downX
                val deltaY = event.rawY - downY
                // The first move beyond slop on either axis decides the gesture once; after that
                // consumedGesture stays set.
                if (!consumedGesture && (abs(deltaX) > slop || abs(deltaY) > slop)) {
                    handler.removeCallbacks(longPress)
                    consumedGesture = true
                    // Only a horizontal-dominant move counts as a swipe, and never while busy.
                    swiping = !busy && abs(deltaX) > abs(deltaY)
                    cancelChildTouch()
                }
                if (movingGesture) {
                    // For example, previousX 100 and rawX 103.6 report a dx of 4.
                    val moveX = (event.rawX - previousX).roundToInt()
                    val moveY = (event.rawY - previousY).roundToInt()
                    callbacks.onMove(moveX, moveY)
                    previousX += moveX
                    previousY += moveY
                }
                if (consumedGesture) return true
            }
            MotionEvent.ACTION_UP -> {
                handler.removeCallbacks(longPress)
                // Drag mode lasts for a single gesture and is switched off on release.
                if (movingGesture) moving = false
                if (!tracking || consumedGesture) {
                    val deltaX = event.rawX - downX
                    val deltaY = event.rawY - downY
                    // The swipe must still be at least 24dp horizontally at release and wider than
                    // tall. At density 2, a deltaX of 60px against a 48px threshold with deltaY 10
                    // toggles expansion.
                    if (tracking && swiping && !busy && abs(deltaX) >= dp(24) && abs(deltaX) > abs(deltaY)) {
                        callbacks.onExpanded(!expanded)
                    }
                    tracking = false
                    activePointer = MotionEvent.INVALID_POINTER_ID
                    pointerActionPending = false
                    // A consumed release never reaches the children, so no click follows a swipe,
                    // a drag or a long press.
                    return true
                }
                tracking = false
                activePointer = MotionEvent.INVALID_POINTER_ID
            }
            MotionEvent.ACTION_CANCEL -> {
                // Unlike the other branches, cancel falls through to super so the children also
                // receive it.
                handler.removeCallbacks(longPress)
                tracking = false
                consumedGesture = true
                activePointer = MotionEvent.INVALID_POINTER_ID
            }
            // A second finger aborts the whole gesture. Because tracking is false, the later moves
            // and the final release are swallowed.
            MotionEvent.ACTION_POINTER_DOWN, MotionEvent.ACTION_POINTER_UP -> {
                handler.removeCallbacks(longPress)
                consumedGesture = true
                swiping = false
                movingGesture = false
                tracking = false
                cancelChildTouch()
                return true
            }
        }
        val result = super.dispatchTouchEvent(event)
        // Cleared after the children handle the cancel, so no pending press survives it.
        if (event.actionMasked == MotionEvent.ACTION_CANCEL) pointerActionPending = false
        return result
    }

    /**
     * Sends a synthetic cancel through the base dispatch, bypassing this class's tracking.
     * Children drop their pressed state and any pending click or long click.
     */
    private fun cancelChildTouch() {
        val now = SystemClock.uptimeMillis()
        val cancel = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0f, 0f, 0)
        super.dispatchTouchEvent(cancel)
        cancel.recycle()
    }

    /**
     * A view reattached during recording restarts the clock straight away.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        handler.removeCallbacks(tick)
        if (state.stage == Stage.RECORDING) tick.run()
    }

    /**
     * Both pending runnables are dropped, so neither posts work while the view is off screen.
     */
    override fun onDetachedFromWindow() {
        handler.removeCallbacksAndMessages(null)
        tracking = false
        super.onDetachedFromWindow()
    }

    /**
     * Stops the timers without detaching; a later render during RECORDING restarts the tick,
     * provided the view is attached.
     */
    fun dispose() {
        handler.removeCallbacksAndMessages(null)
        tracking = false
    }

    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).roundToInt()
    /**
     * A 48dp radius exceeds half of any cell height, which is at most 64dp, so the shape is always
     * a full capsule.
     */
    private fun pill(color: Int, border: Int? = null) = GradientDrawable().apply {
        setColor(color)
        cornerRadius = dp(48).toFloat()
        if (border != null) setStroke(dp(1), border)
    }

    /**
     * Draws seven vertical bars whose height pattern rotates one step every 180 ms.
     */
    private class RecordingActivity(context: Context) : View(context) {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            strokeCap = Paint.Cap.ROUND
        }
        init {
            isFocusable = false
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        override fun onDraw(canvas: Canvas) {
            val density = resources.displayMetrics.density
            paint.strokeWidth = density * 2.5f
            val heights = intArrayOf(8, 16, 24, 12, 20, 10, 18)
            // At 900 ms of uptime the phase is 5 % 7 = 5, so the first bar takes heights[5].
            val phase = ((SystemClock.elapsedRealtime() / 180) % heights.size).toInt()
            for (index in heights.indices) {
                val height = heights[(index + phase) % heights.size] * density
                // Bars sit 5dp apart starting at 4dp; the last is at 34dp, inside the 44dp slot.
                val x = density * (4 + index * 5)
                // Each bar is centred vertically; the tallest, 24dp, fits the 28dp slot.
                canvas.drawLine(x, this.height / 2f - height / 2f, x, this.height / 2f + height / 2f, paint)
            }
        }
    }

    companion object {
        private val PRIMARY = Color.rgb(35, 72, 216)
        private val PANEL = Color.rgb(25, 34, 56)
        private val BORDER = Color.rgb(54, 82, 137)
    }
}
