/*
 * Loads the dictation modes, then builds the toolbar options card and adds it as an overlay
 * window. A mode load that fails or takes over three seconds counts as no modes. The card is
 * abandoned if a newer options request, a failed identity check or a missing bubble makes it
 * stale. Most card callbacks close the menu before they act.
 */
package org.belvotro.app

import android.view.Gravity
import android.view.MotionEvent
import android.view.WindowManager
import android.widget.Toast
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

internal suspend fun VoiceAccessibilityService.showToolbarOptionsCoroutine(
    stamp: Long,
    settings: AppSettings,
    generation: Long,
    identity: List<String>,
) {
    val modes = runCatching { withTimeout(3_000) { loadDictationModes(settings) } }
        .getOrElse {
            // Cancellation from outside is rethrown. A timeout is a subclass of
            // CancellationException, so it is excluded here and treated as an ordinary failure.
            if (it is CancellationException && it !is TimeoutCancellationException) throw it
            emptyList()
        }
    // optionsGeneration may change while the modes load; a mismatched stamp means this request is
    // outdated.
    if (stamp != optionsGeneration ||
        !VoiceAccessibilityService.canChangeToolbarOptions(this, generation, identity) ||
        bubble == null
    ) return
    val card = ToolbarOptionsCard(
        context = overlayContext,
        settings = settings,
        realtimeAvailable = modes.any { it.id == "realtime" && it.available && it.entitled },
        canCheckText = { VoiceAccessibilityService.canChangeToolbarOptions(this, generation, identity) },
        onSizeChanged = { applyButtonSize() },
        onMoveChanged = {
            removeLanguageMenu()
            bubble?.moving = true
            Toast.makeText(
                this,
                appText(R.string.toolbar_move_hint),
                Toast.LENGTH_SHORT,
            ).show()
        },
        onUndoMoveChanged = {
            settings.resetToolbarPosition()
            freeToolbarX = null
            freeToolbarY = null
            removeLanguageMenu()
            positionToolbar()
        },
        onChooseLanguage = { showLanguageMenu() },
        onSelectAuto = {
            removeLanguageMenu()
            renderButton(lastState.stage)
        },
        onUseCommand = {
            removeLanguageMenu()
            commandController.start()
        },
        onCreateCommand = {
            removeLanguageMenu()
            if (CommandMemory.current(this)?.kind == "draft") {
                commandController.reviewPending()
            } else {
                CommandMemory.open(this)
            }
        },
        onOpenApp = {
            removeLanguageMenu()
            openBelvotroApp(this)
        },
        onPositionChanged = {
            positionToolbar()
            renderButton(lastState.stage)
        },
        onRewrite = {
            removeLanguageMenu()
            if (writingSupported) {
                writingController.start("auto")
            } else {
                editController.start()
            }
        },
    )
    card.setOnTouchListener { _, event ->
        if (event.action == MotionEvent.ACTION_OUTSIDE) {
            removeLanguageMenu()
            true
        } else {
            false
        }
    }
    languageMenu = card
    val display = languageMenuBounds()
    // The width is the smaller of 304 dp and the display width, so on a narrower display the card
    // fills the full width.
    val params = overlayParams(
        minOf(dp(304), display.width()),
        0,
    ).apply {
        gravity = Gravity.TOP or Gravity.LEFT
        flags = flags or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
        fitInsetsTypes = 0
    }
    if (!positionLanguageMenu(card, params)) return
    // If the window manager rejects the view, the menu reference is cleared.
    runCatching { wm.addView(card, params) }
        .onFailure { languageMenu = null }
}
