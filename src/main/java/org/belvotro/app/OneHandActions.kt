/*
 * Helpers for action controls and target text previews. They style buttons as 48dp squares that
 * show why they are disabled, label the text scope, and build short one-line snippets and
 * collapsible detail sections.
 */
package org.belvotro.app

import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

fun Button.handAction(
    enabled: Boolean,
    reason: String = "처리가 끝난 뒤 사용할 수 있습니다.",
) {
    isEnabled = enabled
    alpha = if (enabled) 1f else 0.4f
    tooltipText = if (enabled) text else "$text · $reason"
    // Mirrors the tooltip so screen readers also announce the disabled reason.
    contentDescription = tooltipText
    // Sets both the TextView and View minimums, so either measurement floor yields the square.
    val square = (48 * resources.displayMetrics.density).toInt()
    minHeight = square
    minimumHeight = square
    minWidth = square
    minimumWidth = square
}

fun targetScopeName(scope: String) = when (scope) {
    "selection" -> "선택한 글"
    "caret" -> "커서 위치"
    "paragraph" -> "현재 문단"
    else -> "없음"
}

fun targetScopeSummary(scope: String, text: String) =
    "대상: ${targetScopeName(scope)} · ${text.length}자"

fun targetSnippet(text: String): String {
    val limit = minOf(96, text.length)
    // Do not cut a surrogate pair in half.
    val end = if (
        limit < text.length &&
        limit > 0 &&
        text[limit - 1].isHighSurrogate() &&
        text[limit].isLowSurrogate()
    ) limit - 1 else limit
    // CRLF is replaced before single characters so it becomes one arrow, not two.
    val flat = text.take(end)
        .replace("\r\n", "↵")
        .replace('\n', '↵')
        .replace('\r', '↵')
    return flat + if (end < text.length) "…" else ""
}

/** Adds a button that shows or hides the given details text below it. */
fun LinearLayout.collapsedDetails(title: String, value: String) {
    // Blank details add nothing, not even the toggle button.
    if (value.isBlank()) return
    val body = TextView(context).apply {
        text = value
        textSize = 12f
        setTextColor(0xffcccccc.toInt())
        isFocusable = false
        visibility = View.GONE
    }
    val button = Button(context).apply {
        text = "$title ▸"
        isAllCaps = false
        isFocusable = false
        setTextColor(0xffcccccc.toInt())
        background = KeyboardKeyDrawable(true)
        handAction(true)
        setOnClickListener {
            // Button text arrow follows the body's state on each tap.
            val reveal = body.visibility != View.VISIBLE
            body.visibility = if (reveal) View.VISIBLE else View.GONE
            text = "$title " + if (reveal) "▾" else "▸"
        }
    }
    addView(button, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
    addView(body)
}
