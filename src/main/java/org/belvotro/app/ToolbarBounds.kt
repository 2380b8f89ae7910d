/*
 * Rectangle whose width and height clamp to zero when edges are inverted. intersects needs strict
 * overlap, so rectangles that only share an edge do not count.
 */
package org.belvotro.app

import kotlin.ranges.coerceAtLeast

data class ToolbarBounds(val left: Int, val top: Int, val right: Int, val bottom: Int) {
    val width: Int get() = (right - left).coerceAtLeast(0)
    val height: Int get() = (bottom - top).coerceAtLeast(0)

    fun intersects(other: ToolbarBounds) = left < other.right && right > other.left &&
        top < other.bottom && bottom > other.top
}
