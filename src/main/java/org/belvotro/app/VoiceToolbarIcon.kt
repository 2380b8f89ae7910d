/*
 * Draws white line icons for a voice toolbar, with the shape chosen by the Kind given at
 * construction. Each shape is laid out on a 24 by 24 unit grid, and draw maps that grid onto the
 * drawable's bounds. All shapes share one paint, and the canvas is restored afterwards. Alpha and
 * color filter changes are kept on that paint and trigger a redraw.
 */
package org.belvotro.app

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable

class VoiceToolbarIcon(private val kind: Kind) : Drawable() {
    enum class Kind { MIC, LIVE, EDIT, TRANSLATE, CANCEL, STOP, EXPAND, COLLAPSE, COPY }

    /**
     * Stroke width and round caps are in grid units, so they scale with the bounds.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE; strokeWidth = 1.8f; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
    }

    override fun draw(canvas: Canvas) {
        // Saving first lets restoreToCount undo the translate and scale, so the caller's canvas
        // matrix is left unchanged.
        val save = canvas.save()
        canvas.translate(bounds.left.toFloat(), bounds.top.toFloat())
        // For 48 by 48 px bounds each grid unit becomes 2 px, so the 1.8 stroke is drawn 3.6 px
        // wide.
        canvas.scale(bounds.width() / 24f, bounds.height() / 24f)
        // Reset on every draw because the STOP case leaves the shared paint set to FILL.
        paint.style = Paint.Style.STROKE
        when (kind) {
            Kind.MIC -> {
                canvas.drawRoundRect(RectF(8.5f, 3f, 15.5f, 14f), 3.5f, 3.5f, paint)
                canvas.drawArc(RectF(5.5f, 7f, 18.5f, 18f), 0f, 180f, false, paint)
                canvas.drawLine(12f, 18f, 12f, 21f, paint); canvas.drawLine(8f, 21f, 16f, 21f, paint)
            }
            // Five bars 4 units apart, centered on y=12: the first, height 6, is at x=4 and runs
            // from y=9 to y=15, and the last is at x=20.
            Kind.LIVE -> intArrayOf(6, 12, 20, 14, 8).forEachIndexed { i, h ->
                val x = 4f + i * 4f; canvas.drawLine(x, 12f - h / 2f, x, 12f + h / 2f, paint)
            }
            Kind.EDIT -> {
                val star = Path().apply {
                    moveTo(10f, 3f); lineTo(12.2f, 9.8f); lineTo(19f, 12f); lineTo(12.2f, 14.2f)
                    lineTo(10f, 21f); lineTo(7.8f, 14.2f); lineTo(1f, 12f); lineTo(7.8f, 9.8f); close()
                }
                canvas.drawPath(star, paint); canvas.drawLine(19f, 2f, 19f, 7f, paint); canvas.drawLine(16.5f, 4.5f, 21.5f, 4.5f, paint)
            }
            Kind.TRANSLATE -> {
                canvas.drawCircle(12f, 12f, 9f, paint); canvas.drawOval(RectF(8f, 3f, 16f, 21f), paint)
                canvas.drawLine(3f, 12f, 21f, 12f, paint); canvas.drawArc(RectF(3f, 5f, 21f, 11f), 0f, 180f, false, paint)
                canvas.drawArc(RectF(3f, 13f, 21f, 19f), 180f, 180f, false, paint)
            }
            Kind.CANCEL -> { canvas.drawLine(6f, 6f, 18f, 18f, paint); canvas.drawLine(18f, 6f, 6f, 18f, paint) }
            Kind.STOP -> { paint.style = Paint.Style.FILL; canvas.drawRoundRect(RectF(6f, 6f, 18f, 18f), 2f, 2f, paint) }
            Kind.EXPAND -> { canvas.drawLine(6f, 18f, 18f, 6f, paint); canvas.drawLine(10f, 6f, 18f, 6f, paint); canvas.drawLine(18f, 6f, 18f, 14f, paint) }
            Kind.COLLAPSE -> { canvas.drawLine(18f, 6f, 6f, 18f, paint); canvas.drawLine(6f, 10f, 6f, 18f, paint); canvas.drawLine(6f, 18f, 14f, 18f, paint) }
            Kind.COPY -> { canvas.drawRoundRect(RectF(8f, 8f, 20f, 21f), 2f, 2f, paint); canvas.drawLine(4f, 16f, 4f, 3f, paint); canvas.drawLine(4f, 3f, 16f, 3f, paint) }
        }
        canvas.restoreToCount(save)
    }

    /**
     * Both values stay on the shared paint, so they apply to every later draw.
     */
    override fun setAlpha(alpha: Int) { paint.alpha = alpha; invalidateSelf() }
    override fun setColorFilter(colorFilter: ColorFilter?) { paint.colorFilter = colorFilter; invalidateSelf() }
    @Suppress("DEPRECATION") override fun getOpacity() = PixelFormat.TRANSLUCENT
}
