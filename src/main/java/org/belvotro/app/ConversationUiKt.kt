/*
 * Shows one composable turned inside a box so that, once turned, the child exactly fills the box.
 */
package org.belvotro.app

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.unit.Constraints

// Measures the single child with width and height swapped for quarter turns, centers it and
// draws it rotated by the given angle.
@Composable
fun RotatedConversationPanel(
    rotation: Int,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    Layout(
        content = content,
        modifier = modifier.clipToBounds()
    ) { measurables, constraints ->
        val maxWidth = constraints.maxWidth
        val maxHeight = constraints.maxHeight
        // Only exactly 90 or 270 swap the axes, so a value such as -90 or 450 keeps the box's own
        // shape.
        val quarterTurn = rotation == 90 || rotation == 270
        val childWidth = if (quarterTurn) maxHeight else maxWidth
        val childHeight = if (quarterTurn) maxWidth else maxHeight
        // Needs exactly one child and bounded maxima, because both maxima become fixed sizes.
        val placeable = measurables.single().measure(Constraints.fixed(childWidth, childHeight))
        layout(maxWidth, maxHeight) {
            // For a 400x300 box at 90, the 300x400 child is placed at x=50, y=-50, and turning it
            // about its centre then covers the box.
            val x = (maxWidth - placeable.width) / 2
            val y = (maxHeight - placeable.height) / 2
            placeable.placeWithLayer(x, y) {
                rotationZ = rotation.toFloat()
            }
        }
    }
}
