/*
 * Paints a keyboard key as a rounded rectangle whose fill depends on the pressed state and the
 * function flag, with an optional small label in the top-right corner and an optional icon stroked
 * on top. The icon is chosen by name, and each known name maps to fixed paths, arcs or glyphs in
 * 24-unit grid coordinates that draw scales into the centre of the key. Because isStateful is true
 * and onStateChange invalidates, a change in the host view's pressed or enabled state repaints
 * with the new colours. The shared Paint is reconfigured during each draw, with style, colour and
 * text settings set again where each part is drawn.
 */
package org.belvotro.app

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

class KeyboardKeyDrawable(
    private val function: Boolean = false,
    private val icon: String? = null,
    private val selected: Boolean = false,
    private val korean: Boolean = true,
    private val cornerLabel: String? = null,
    private val iconScale: Float = 1f
) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * Returns true for every state change, so each one counts as a visual change and triggers a
     * redraw.
     */
    override fun onStateChange(state: IntArray): Boolean {
        invalidateSelf()
        return true
    }

    override fun draw(canvas: Canvas) {
        // Pressed takes priority over the function shade, so all pressed keys share one lighter
        // fill.
        val pressed = state.contains(android.R.attr.state_pressed)
        paint.style = Paint.Style.FILL
        paint.color = when {
            pressed -> Color.rgb(91, 95, 103)
            function -> Color.rgb(22, 22, 24)
            else -> Color.rgb(58, 58, 60)
        }
        // Corners scale with height: a key 100 pixels tall gets a 16-pixel radius.
        val radius = bounds.height() * 0.16f
        canvas.drawRoundRect(
            bounds.left.toFloat(),
            bounds.top.toFloat(),
            bounds.right.toFloat(),
            bounds.bottom.toFloat(),
            radius,
            radius,
            paint
        )

        // The text is right-aligned and ends 13% of the height in from the right edge; on a
        // 100-pixel key it is 23 pixels tall, with its baseline 29 pixels below the top.
        cornerLabel?.let {
            paint.color = Color.rgb(190, 190, 195)
            paint.textSize = bounds.height() * 0.23f
            paint.textAlign = Paint.Align.RIGHT
            canvas.drawText(
                it,
                bounds.right - bounds.height() * 0.13f,
                bounds.top + bounds.height() * 0.29f,
                paint
            )
        }

        // Without an icon, drawing ends after the background and the corner label.
        val iconName = icon ?: return
        // The icon fits the smaller of 63% of the width and 60% of the height, times iconScale: a
        // 100 by 80 key gives min(63, 48) = 48 pixels, so the 24-unit grid is scaled by 2.
        val iconSize = minOf(bounds.width() * 0.63f, bounds.height() * 0.60f) * iconScale
        val save = canvas.save()
        // Icons are drawn on a 24x24 grid centred in the key.
        canvas.translate(
            bounds.exactCenterX() - iconSize / 2,
            bounds.exactCenterY() - iconSize / 2
        )
        canvas.scale(iconSize / 24f, iconSize / 24f)
        paint.color = when {
            // Only the edit icon turns grey when the enabled state is absent; otherwise the
            // selected flag picks the blue tint.
            iconName == "edit" && !state.contains(android.R.attr.state_enabled) ->
                Color.rgb(110, 110, 114)
            selected -> Color.rgb(112, 155, 245)
            else -> Color.rgb(245, 245, 247)
        }
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 1.7f
        paint.strokeCap = Paint.Cap.ROUND
        paint.strokeJoin = Paint.Join.ROUND

        // A name not listed here draws nothing beyond the background and the label.
        when (iconName) {
            "space" -> drawLine(canvas, 2f, 9f, 2f, 14f, 22f, 14f, 22f, 9f)
            "enter" -> {
                drawLine(canvas, 21f, 4f, 21f, 12f, 5f, 12f)
                drawLine(canvas, 10f, 7f, 5f, 12f, 10f, 17f)
            }
            "delete" -> {
                drawLine(canvas, 2f, 12f, 8f, 4f, 22f, 4f, 22f, 20f, 8f, 20f, 2f, 12f)
                drawLine(canvas, 11f, 8f, 18f, 16f)
                drawLine(canvas, 18f, 8f, 11f, 16f)
            }
            "shift" -> drawLine(canvas, 3f, 11f, 12f, 2f, 21f, 11f, 16f, 11f, 16f, 21f, 8f, 21f, 8f, 11f, 3f, 11f)
            "microphone" -> {
                canvas.drawRoundRect(8f, 2f, 16f, 15f, 4f, 4f, paint)
                canvas.drawArc(5f, 5f, 19f, 19f, 0f, 180f, false, paint)
                drawLine(canvas, 12f, 19f, 12f, 23f)
                drawLine(canvas, 8f, 23f, 16f, 23f)
            }
            "preparing" -> {
                canvas.drawArc(3f, 3f, 21f, 21f, -90f, 260f, false, paint)
                drawLine(canvas, 20f, 3f, 21f, 8f, 16f, 7f)
            }
            "edit" -> {
                drawLine(canvas, 4f, 16f, 16f, 4f, 20f, 8f, 8f, 20f, 3f, 21f, 4f, 16f)
                drawLine(canvas, 13f, 7f, 17f, 11f)
            }
            "copy" -> {
                canvas.drawRoundRect(8f, 7f, 21f, 22f, 2f, 2f, paint)
                drawLine(canvas, 16f, 3f, 3f, 3f, 3f, 17f)
            }
            "cancel" -> {
                drawLine(canvas, 6f, 6f, 18f, 18f)
                drawLine(canvas, 18f, 6f, 6f, 18f)
            }
            "stop" -> {
                // Switches to fill for a solid square, so the stroke settings above go unused for
                // this icon.
                paint.style = Paint.Style.FILL
                canvas.drawRoundRect(5f, 5f, 19f, 19f, 2f, 2f, paint)
            }
            "language" -> {
                drawLine(canvas, 6f, 23f, 20f, 2f)
                paint.style = Paint.Style.FILL
                paint.textSize = 10f
                paint.textAlign = Paint.Align.CENTER
                // The active language's glyph is white and the other is grey; textSize 10 is in
                // grid units, so the text scales with the icon.
                paint.color = if (korean) Color.WHITE else Color.rgb(130, 130, 134)
                canvas.drawText("한", 6f, 10f, paint)
                paint.color = if (korean) Color.rgb(130, 130, 134) else Color.WHITE
                canvas.drawText("영", 19f, 23f, paint)
            }
        }
        // Undoes the translate and scale so that later drawing on the same canvas is unaffected.
        canvas.restoreToCount(save)
    }

    // Draws a polyline through the given x/y pairs.
    private fun drawLine(canvas: Canvas, vararg values: Float) {
        // The first x/y pair starts the path and each later pair adds one straight segment, so the
        // values must come in pairs.
        val path = Path().apply {
            moveTo(values[0], values[1])
            for (index in 2 until values.size step 2) lineTo(values[index], values[index + 1])
        }
        canvas.drawPath(path, paint)
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    /**
     * Returning true makes the host view pass its drawable state in, and draw reads the pressed
     * and enabled states from it.
     */
    override fun isStateful(): Boolean = true
}
