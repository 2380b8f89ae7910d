/*
 * Builds the floating voice-input bar: a status line, a scrollable live transcript, two
 * finalization buttons and icon buttons for start/stop, cancel and copy. render() takes a
 * VoiceState snapshot and records the current Session generation and active id, then derives
 * visibility, labels, enabled states and the primary icon from them. dispatchTouchEvent records
 * the session and stage when a finger goes down. The click filter in control() and the up handler
 * use that record to drop taps whose gesture outlived that session or stage. An idle drag that
 * starts on the primary button moves the bar through callbacks.onMove. A one-second main-thread
 * tick keeps the recording timer current while attached, and onMeasure reorders buttons toward the
 * user's action hand.
 */
package org.belvotro.app

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.TextUtils
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.util.Locale
import kotlin.math.abs

/**
 * With embedded true, the bar gets a black, less rounded background without a stroke. render
 * leaves the preview text and its visibility alone, the timer never reposts, the icon scale comes
 * from the keyboard microphone setting without clamping, and drags are never eligible.
 */
class VoicePreviewBar(
    context: Context,
    private val callbacks: CompactVoiceToolbar.Callbacks,
    private val embedded: Boolean = false
) : LinearLayout(context) {
    /**
     * A polite live region lets accessibility services announce status changes such as the timer
     * or an error. A long press opens options only while no session is active.
     */
    val message = TextView(context).apply {
        textSize = 12f
        setTextColor(Color.LTGRAY)
        maxLines = 2
        isFocusable = false
        ellipsize = TextUtils.TruncateAt.END
        accessibilityLiveRegion = ACCESSIBILITY_LIVE_REGION_POLITE
    }
    private val placement = TextView(context).apply {
        textSize = 12f
        setTextColor(Color.LTGRAY)
        isFocusable = false
    }
    val preview = TextView(context).apply {
        textSize = 14f
        setTextColor(Color.WHITE)
        isFocusable = false
    }
    /**
     * Holds preview as its only child. init gives it a 48dp height, and render resets that to 24dp
     * in landscape or 48dp otherwise.
     */
    val previewScroll = ScrollView(context).apply {
        isFocusable = false
        isVerticalScrollBarEnabled = true
        contentDescription = appText(R.string.keyboard_preview_scroll)
        addView(preview)
    }
    private val mainRow = LinearLayout(context).apply {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        isFocusable = false
    }
    private val secondaryRow = LinearLayout(context).apply {
        orientation = HORIZONTAL
        gravity = Gravity.END
        isFocusable = false
    }
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Set from outside. When true, the primary button shows the copy icon and retry label, the
     * preview and message stay visible when idle, and preferredWidthPx keeps the full width.
     */
    var copyReady = false
    private var state = VoiceState()
    /**
     * This and requestId are captured at each render. The finalization buttons act only while both
     * still equal the live Session values, so a tap on a stale bar is ignored.
     */
    private var requestGeneration = Session.generation
    private var requestId = Session.activeId
    /**
     * Starts at Int.MAX_VALUE, so preferredWidthPx is uncapped until the first measure or
     * setAvailableWidth call.
     */
    private var availableWidth = Int.MAX_VALUE
    /**
     * Last size passed to render. Outside embedded mode, updatePrimaryIcon scales the icon by this
     * value relative to 40dp.
     */
    private var toolbarSizeDp = 40
    /**
     * Cache key for the primary background. Starting empty guarantees the first updatePrimaryIcon
     * call builds a drawable; later calls rebuild only when icon, selection or scale changes.
     */
    private var primaryIconKey = ""
    private val finalizationControls = LinearLayout(context).apply {
        isFocusable = false
        gravity = Gravity.CENTER_VERTICAL
    }

    /**
     * A tap stops while recording and starts otherwise. The same button is the drag source and the
     * long-press target.
     */
    val primary: Button = control(R.string.ui_start_voice_input_7cbf, "microphone", true) {
        if (state.stage == Stage.RECORDING) callbacks.onStop() else callbacks.onStart()
    }
    val cancel: Button = control(R.string.ui_cancel_9bc1, "cancel", false) { callbacks.onCancel() }
    val copy: Button = control(R.string.keyboard_copy, "copy", false) { callbacks.onStart() }
    val options: Button = control(R.string.preview_bar_settings, null, false) { showMenu() }.apply {
        text = appText(R.string.preview_bar_settings)
        textSize = 11f
    }
    val moveHandle: Button = control(R.string.preview_bar_move, null, false) {
        // No-op; dragging starts from the primary button.
    }.apply {
        text = "⠿"
        textSize = 22f
    }
    private val partialCopy: Button = control(R.string.partial_copy_title, null, false) {
        PartialCopyTool.open(context)
    }.apply {
        text = appText(R.string.partial_copy_title)
        textSize = 11f
        visibility = GONE
    }
    val additionalControls = LinearLayout(context).apply {
        gravity = Gravity.CENTER_VERTICAL
        isFocusable = false
    }

    var secondaryActions: List<Pair<String, () -> Unit>> = emptyList()
    var moving = false
    private var dragging = false
    private var dragEligible = false
    private var longPressed = false
    private var pointerCancelled = false
    private var lastX = 0f
    private var lastY = 0f
    private var downX = 0f
    private var downY = 0f
    /**
     * True from ACTION_DOWN until a click consumes it, the gesture is rejected on up, or
     * ACTION_CANCEL arrives. While it is true, a click counts only if generation, active id and
     * stage still match the down snapshot.
     */
    private var pointerPending = false
    private var downStage = Stage.IDLE
    private var downGeneration = 0L
    private var downRequest: String? = null
    /**
     * Distance in pixels the finger must travel from the down point, on either axis, before a drag
     * begins.
     */
    private val slop = ViewConfiguration.get(context).scaledTouchSlop
    /**
     * Runs immediately, then reposts itself every second. It stops by not reposting once recording
     * ends, the view detaches or the bar is embedded. The text is written only when it differs, so
     * the live region sees real changes only.
     */
    private val tick = object : Runnable {
        override fun run() {
            if (state.stage == Stage.RECORDING && isAttachedToWindow() && !embedded) {
                val status = recordingStatus()
                if (message.text.toString() != status) message.text = status
                handler.postDelayed(this, 1000)
            }
        }
    }

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER_VERTICAL
        isFocusable = false
        isFocusableInTouchMode = false
        setPadding(dp(8), dp(4), dp(4), dp(4))
        background = GradientDrawable().apply {
            setColor(if (embedded) Color.BLACK else Color.rgb(25, 34, 56))
            cornerRadius = dp(if (embedded) 8 else 12).toFloat()
            if (!embedded) setStroke(dp(1), Color.rgb(54, 82, 137))
        }
        // The column's visibility is toggled through textContent, which is message.parent. Message
        // must therefore stay a direct child of this column.
        val textColumn = LinearLayout(context).apply {
            orientation = VERTICAL
            isFocusable = false
            addView(message, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
            addView(placement, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
            addView(previewScroll, LayoutParams(LayoutParams.MATCH_PARENT, dp(48)))
            addView(finalizationControls, LayoutParams(LayoutParams.MATCH_PARENT, cell))
        }
        moveHandle.visibility = GONE
        if (!embedded) {
            // Only the standalone overlay's buttons get identifiers.
            primary.id = R.id.voice_preview_overlay_primary
            cancel.id = R.id.voice_preview_overlay_cancel
        }
        placement.visibility = GONE
        mainRow.addView(textColumn, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        // This is the initial order. onMeasure moves copy, cancel and primary to the action-hand
        // side on every pass.
        listOf(copy, cancel, primary, options).forEach { button ->
            mainRow.addView(
                button,
                LayoutParams(cell, cell).apply { marginStart = dp(2) }
            )
        }
        mainRow.addView(additionalControls, LayoutParams(LayoutParams.WRAP_CONTENT, cell))
        options.visibility = GONE
        additionalControls.visibility = GONE
        addView(mainRow, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(secondaryRow, LayoutParams(LayoutParams.MATCH_PARENT, cell))
        secondaryRow.visibility = GONE
        // Setting longPressed makes later moves and the up event get swallowed. Options open only
        // when idle, not dragging or cancelled, and, for a touch, when the down snapshot still
        // matches. Returning true consumes the long press.
        primary.setOnLongClickListener {
            longPressed = true
            if (!dragging && !pointerCancelled && idle &&
                (!pointerPending || downGeneration == Session.generation && downRequest == Session.activeId && downStage == state.stage)
            ) callbacks.onOptions()
            true
        }
        message.setOnLongClickListener {
            if (Session.activeId == null) callbacks.onOptions()
            true
        }
        cancel.visibility = GONE
        copy.visibility = GONE
        previewScroll.visibility = GONE
        message.text = "Belvotro"
        // Each button's tag holds its value, and render compares the tag with value.finalization
        // to highlight the selected one.
        listOf("raw" to R.string.toolbar_live_original, "cleanup" to R.string.toolbar_live_refined)
            .forEach { (value, label) ->
                finalizationControls.addView(
                    Button(context).apply {
                        text = appText(label)
                        contentDescription = text
                        textSize = 10f
                        isFocusable = false
                        setTextColor(Color.WHITE)
                        minWidth = 0
                        minimumWidth = 0
                        setPadding(0, 0, 0, 0)
                        setOnClickListener {
                            if (requestId != null && requestId == Session.activeId && requestGeneration == Session.generation) {
                                Session.selectFinalization(AppSettings(context), value)
                            }
                        }
                        tag = value
                    },
                    LayoutParams(0, cell, 1f)
                )
            }
        finalizationControls.visibility = GONE
    }

    private val landscape: Boolean get() = resources.configuration.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE
    private val cell get() = dp(48)
    private val textContent: View get() = message.parent as View
    /**
     * Requires both an IDLE or ERROR stage and no active session. It gates dragging, long-press
     * options, the options menu and the compact width.
     */
    private val idle get() = state.stage in listOf(Stage.IDLE, Stage.ERROR) && Session.activeId == null
    /**
     * At density 2, when idle with the text hidden and copyReady false, the width is dp(62)=124px.
     * Otherwise it is dp(354)=708px, and with availableWidth 600 the result is 600.
     */
    val preferredWidthPx: Int
        get() = minOf(dp(if (idle && textContent.visibility == GONE && !copyReady) 62 else 354), availableWidth)
    /**
     * At density 2 in portrait, a visible preview gives dp(100)=200px. Visible finalization
     * controls add cell=96px, for 296px in total.
     */
    val preferredHeightPx: Int
        get() = dp((if (previewScroll.visibility == VISIBLE) if (landscape) 76 else 100 else 56)) +
            (if (finalizationControls.visibility == VISIBLE) cell else 0) +
            (if (secondaryRow.visibility == VISIBLE) cell else 0)

    /**
     * Elapsed time is clamped at zero and truncated to whole seconds. For example, 125000ms gives
     * "02:05". Minutes are not wrapped, so 3725s gives "62:05". A non-positive start time shows
     * the waiting text instead.
     */
    private fun recordingStatus(): String {
        val seconds = ((SystemClock.elapsedRealtime() - state.recordingStartedAt) / 1_000).coerceAtLeast(0)
        return if (state.recordingStartedAt > 0L) {
            String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60)
        } else {
            appText(R.string.toolbar_live_waiting)
        }
    }

    /**
     * Builds a text-free icon button whose description doubles as its tooltip. The click is
     * accepted when no touch is pending, as with an accessibility click, or when the down snapshot
     * still matches. pointerPending is cleared on every click, so one gesture yields at most one
     * accepted action.
     */
    private fun control(
        description: Int,
        icon: String?,
        primaryStyle: Boolean,
        action: () -> Unit
    ): Button = Button(context).apply {
        text = ""
        contentDescription = appText(description)
        tooltipText = contentDescription
        isFocusable = false
        isFocusableInTouchMode = false
        isAllCaps = false
        minWidth = 0
        minimumWidth = 0
        minHeight = 0
        minimumHeight = 0
        setPadding(dp(12), dp(12), dp(12), dp(12))
        setTextColor(Color.WHITE)
        background = KeyboardKeyDrawable(true, icon, primaryStyle)
        setOnClickListener {
            val accepted = pointerPending.not() || (
                downGeneration == Session.generation &&
                    downRequest == Session.activeId &&
                    downStage == state.stage
                )
            pointerPending = false
            if (accepted) action()
        }
    }

    /**
     * Outside idle the options button does nothing, even when render has enabled it.
     */
    private fun showMenu() {
        if (idle) callbacks.onOptions()
    }

    fun setAvailableWidth(widthPx: Int) {
        // A zero or negative width becomes 1, so preferredWidthPx never returns less than 1px.
        availableWidth = widthPx.coerceAtLeast(1)
    }

    /**
     * Hides the optional views on every pass, then reorders mainRow from the actionHand setting
     * before measuring. From [text, copy, cancel, primary, options, extra], the right hand gives
     * [text, options, extra, copy, cancel, primary]. The left hand gives [primary, cancel, copy,
     * text, options, extra].
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setAvailableWidth(MeasureSpec.getSize(widthMeasureSpec))
        listOf(options, moveHandle, additionalControls, partialCopy, secondaryRow).forEach { it.visibility = GONE }
        val leftHand = AppSettings(context).actionHand == "left"
        mainRow.gravity = (if (leftHand) Gravity.LEFT else Gravity.RIGHT) or Gravity.CENTER_VERTICAL
        // Keep the main action buttons on the side of the user's action hand.
        val pinned = listOf<View>(copy, cancel, primary)
        val variable = (0 until mainRow.childCount).map(mainRow::getChildAt).filterNot(pinned::contains)
        val desired = if (leftHand) pinned.reversed() + variable else variable + pinned
        // Indexes are filled from the front, and a child is moved only when it sits elsewhere.
        // Each earlier slot stays fixed once set, so the final order equals desired.
        desired.forEachIndexed { targetIndex, child ->
            if (mainRow.getChildAt(targetIndex) != child) {
                mainRow.removeView(child)
                mainRow.addView(child, targetIndex)
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    /**
     * Hides the text column when the message is blank and the preview is hidden. In idle, this
     * lets preferredWidthPx fall to its compact size.
     */
    fun refreshContentVisibility() {
        val hasText = message.text != null && message.text.isNotBlank()
        textContent.visibility = if (hasText || previewScroll.visibility == VISIBLE) VISIBLE else GONE
    }

    /**
     * Call on every state change. Leased means an active session in a non-idle, non-error stage.
     * For example, active id present with stage RECORDING makes recording true, shows cancel and
     * keeps primary enabled unless finalizationFrozen. The method ends by restarting the timer
     * chain.
     */
    fun render(value: VoiceState, expanded: Boolean = false, sizeDp: Int = 40) {
        state = value
        requestGeneration = Session.generation
        requestId = Session.activeId
        val leased = requestId != null && value.stage !in listOf(Stage.IDLE, Stage.ERROR)
        listOf(options, moveHandle, additionalControls, partialCopy, secondaryRow).forEach { it.visibility = GONE }
        val recording = leased && value.stage == Stage.RECORDING
        finalizationControls.visibility = GONE
        // Every finalization button is disabled and dimmed to 0.4. Only the one whose tag equals
        // value.finalization gets the primary-style background.
        for (index in 0 until finalizationControls.childCount) {
            (finalizationControls.getChildAt(index) as Button).apply {
                isEnabled = false
                val selectedControl = tag == value.finalization
                background = KeyboardKeyDrawable(
                    function = true,
                    selected = selectedControl
                )
                alpha = if (isEnabled) 1f else 0.4f
            }
        }
        val primaryLabel = appText(
            when {
                recording -> R.string.ui_stop_78c3
                copyReady -> R.string.editor_copy_retry
                else -> R.string.ui_start_voice_input_7cbf
            }
        )
        if (primary.contentDescription != primaryLabel) primary.contentDescription = primaryLabel
        if (primary.tooltipText != primaryLabel) primary.tooltipText = primaryLabel
        toolbarSizeDp = sizeDp
        updatePrimaryIcon(
            when {
                recording -> "stop"
                copyReady -> "copy"
                else -> "microphone"
            },
            true
        )
        // Parses as !leased || (recording && !finalizationFrozen). A leased STARTING stage
        // therefore disables primary.
        primary.isEnabled = !leased || recording && !value.finalizationFrozen
        cancel.visibility = if (leased && value.stage != Stage.INSERTING) VISIBLE else GONE
        // Options stay usable when unleased, or in realtime mode during STARTING or RECORDING.
        options.isEnabled = !leased || (
            value.realtime &&
                value.stage in listOf(Stage.STARTING, Stage.RECORDING)
            )
        // An unleased, non-error, non-copy state blanks the message. refreshContentVisibility can
        // then hide the text column.
        val status = when {
            recording -> recordingStatus()
            !leased && value.stage != Stage.ERROR && !copyReady -> ""
            else -> value.message
        }
        if (message.text.toString() != status) message.text = status
        val placementText = appText(
            if (AppSettings(context).toolbarFollowKeyboard) R.string.preview_bar_follow else R.string.preview_bar_free
        )
        if (placement.text.toString() != placementText) placement.text = placementText
        val result = value.result
        // A finished result's text takes precedence over the partial transcript.
        val text = result?.text ?: value.partial
        if (!embedded && preview.text.toString() != text) {
            // Measured before the text changes, with 4dp of tolerance. Auto-scroll follows new
            // text only when the reader was already at the bottom.
            val wasAtBottom = !embedded && previewScroll.scrollY + previewScroll.height >= preview.height - dp(4)
            val textGeneration = Session.generation
            val textRequest = Session.activeId
            preview.text = text
            // Posted so the scroll runs after the new text has been laid out and the content
            // height is final.
            if (wasAtBottom) previewScroll.post {
                // The bar may be detached or the session changed while this
                // callback is queued.
                if (isAttachedToWindow() &&
                    textGeneration == Session.generation &&
                    textRequest == Session.activeId
                ) {
                    previewScroll.fullScroll(View.FOCUS_DOWN)
                }
            }
        }
        if (!embedded) {
            // Hidden when there is no text, or when idle outside an error with no copy pending.
            previewScroll.visibility = if (preview.text.isNullOrBlank() || (idle && value.stage != Stage.ERROR && !copyReady)) GONE else VISIBLE
        }
        previewScroll.layoutParams.height = dp(if (landscape) 24 else 48)
        // Disabled buttons are drawn at 40% opacity.
        listOf(primary, options).forEach { it.alpha = if (it.isEnabled) 1f else .4f }
        refreshContentVisibility()
        // Removing first keeps at most one timer chain alive, however often render runs.
        handler.removeCallbacks(tick)
        if (recording && isAttachedToWindow()) tick.run()
    }

    /**
     * Sends a copy of the event as ACTION_CANCEL to the children, so a pressed button releases
     * without clicking. The copy is recycled afterwards.
     */
    private fun cancelChildTouch(event: MotionEvent) {
        val cancel = MotionEvent.obtain(event).apply { action = MotionEvent.ACTION_CANCEL }
        super.dispatchTouchEvent(cancel)
        cancel.recycle()
    }

    // Handles drag-to-move from the primary button and drops clicks whose
    // gesture outlived the session or stage it started in.
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // The snapshot taken here is what the click filter and the up check compare
                // against.
                downGeneration = Session.generation
                downRequest = Session.activeId
                downStage = state.stage
                lastX = event.rawX
                lastY = event.rawY
                downX = event.rawX
                downY = event.rawY
                pointerCancelled = false
                pointerPending = true
                dragging = false
                longPressed = false
                val loc = IntArray(2)
                primary.getLocationOnScreen(loc)
                // Dragging is allowed only when the down point lies inside primary's on-screen
                // bounds, the bar is idle and it is not embedded.
                dragEligible = !embedded && idle &&
                    event.rawX >= loc[0] && event.rawX < loc[0] + primary.width &&
                    event.rawY >= loc[1] && event.rawY < loc[1] + primary.height
            }
            MotionEvent.ACTION_MOVE -> {
                // The first drag move cancels the child touch. Each move reports the raw delta
                // since the last event; for example, from (100,200) to (112,195) calls
                // onMove(12,-5).
                if ((abs(event.rawX - downX) > slop || abs(event.rawY - downY) > slop) &&
                    !pointerCancelled && !longPressed && dragEligible && idle
                ) {
                    if (!dragging) {
                        dragging = true
                        cancelChildTouch(event)
                    }
                    callbacks.onMove((event.rawX - lastX).toInt(), (event.rawY - lastY).toInt())
                    lastX = event.rawX
                    lastY = event.rawY
                    return true
                }
                // Once cancelled, dragging or long-pressed, the remaining moves are swallowed so
                // children never see them.
                if (pointerCancelled) return true
                if (dragging || longPressed) return true
            }
            // The up is rejected when the gesture dragged, long-pressed or was cancelled, or when
            // the session or stage changed since down. Children then receive a cancel instead of
            // completing a click.
            MotionEvent.ACTION_UP -> if (dragging || longPressed || pointerCancelled ||
                downGeneration != Session.generation || downRequest != Session.activeId ||
                downStage != state.stage
            ) {
                cancelChildTouch(event)
                pointerPending = false
                dragging = false
                return true
            }
            // A second finger or a system cancel aborts the gesture for its remaining events.
            // pointerCancelled is reset only by the next ACTION_DOWN.
            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_POINTER_DOWN,
            MotionEvent.ACTION_POINTER_UP -> {
                pointerCancelled = true
                dragging = false
                cancelChildTouch(event)
            }
        }
        if (event.actionMasked == MotionEvent.ACTION_CANCEL) pointerPending = false
        if (pointerCancelled) return true
        return super.dispatchTouchEvent(event)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Restarts the timer after reattachment. The tick itself still checks the stage,
        // attachment and embedded mode.
        if (state.stage == Stage.RECORDING) tick.run()
    }

    override fun onDetachedFromWindow() {
        // Stops the timer so no repost targets a detached view.
        handler.removeCallbacks(tick)
        super.onDetachedFromWindow()
    }

    /**
     * Truncates toward zero; for example, 48dp at density 2.625 becomes 126px.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    fun updatePrimaryIcon(icon: String, selected: Boolean) {
        val settings = AppSettings(context)
        // A percent of 100 gives 100/200*0.8+0.4=0.8. Outside embedded mode this is multiplied by
        // toolbarSizeDp/40, so 0.8 at size 60 becomes 1.2.
        val microphoneScale = if (embedded) {
            settings.keyboardMicrophonePercent / 200f * 0.8f + 0.4f
        } else {
            (settings.bubblePercent / 200f * 0.8f + 0.4f) * toolbarSizeDp / 40f
        }
        // The toolbar row has a nominal 40dp height. Let smaller requests shrink
        // the visible circle while retaining the 48dp touch cell around it.
        val effectiveScale = if (embedded) {
            microphoneScale
        } else {
            // Outside embedded mode the scale is clamped, so size 80 would give 1.6 and is cut to
            // 1.2. The embedded scale is unclamped, and a percent of 300 gives 1.6.
            microphoneScale.coerceIn(0.4f, 1.2f)
        }
        // The key includes the scale, so changes to size or settings rebuild the drawable even
        // when the icon stays the same.
        val key = "$icon:$selected:$effectiveScale"
        if (key != primaryIconKey) {
            primaryIconKey = key
            primary.background = KeyboardKeyDrawable(
                function = true,
                selected = selected,
                iconScale = effectiveScale,
                icon = icon
            )
        }
    }

    // Drops every pending callback, including the recording timer.
    fun dispose() { handler.removeCallbacksAndMessages(null) }
}
