/*
 * Shrinks the key rows to fit. rememberKey records each key's original height and margins.
 * onMeasure compares the children's total wanted height with the available height and scales every
 * remembered key by one ratio before the normal linear measure. The ratio never exceeds 1, so keys
 * never grow past their recorded size. removeAllViews clears the records so stale keys are not
 * resized.
 */
package org.belvotro.app

import android.content.Context
import android.view.View
import android.widget.LinearLayout

/**
 * Scales the remembered key heights and margins down proportionally when the rows
 * get less height than they want.
 */
class KeyboardRows(context: Context) : LinearLayout(context) {
    private data class Size(val height: Int, val top: Int, val bottom: Int)

    private val sizes = LinkedHashMap<View, Size>()

    fun rememberKey(key: View) {
        val params = key.layoutParams as LayoutParams
        sizes[key] = Size(params.height, params.topMargin, params.bottomMargin)
    }

    override fun removeAllViews() {
        sizes.clear()
        super.removeAllViews()
    }

    private fun wantedHeight(view: View): Int {
        // Remembered keys count their height plus margins; vertical groups add their children,
        // horizontal groups take the tallest child, and other views count 0.
        sizes[view]?.let { return it.height + it.top + it.bottom }
        val group = view as? LinearLayout ?: return 0
        val children = (0 until group.childCount).map { wantedHeight(group.getChildAt(it)) }
        return if (group.orientation == VERTICAL) children.sum() else children.maxOrNull() ?: 0
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val wanted = (0 until childCount).sumOf { wantedHeight(getChildAt(it)) }
        val available = if (
            MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
        ) wanted else MeasureSpec.getSize(heightMeasureSpec)
        // Example: wanted 300 and available 240 give 0.8, so a 50-pixel key with 5-pixel margins
        // becomes 40 with 4-pixel margins.
        val ratio = if (wanted > 0) minOf(1f, available.toFloat() / wanted) else 1f
        sizes.forEach { (key, size) ->
            val params = key.layoutParams as LayoutParams
            val height = (size.height * ratio).toInt().coerceAtLeast(1)
            val top = (size.top * ratio).toInt()
            val bottom = (size.bottom * ratio).toInt()
            if (params.height != height || params.topMargin != top || params.bottomMargin != bottom) {
                params.height = height
                params.topMargin = top
                params.bottomMargin = bottom
                key.forceLayout()
                (key.parent as View).forceLayout()
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
