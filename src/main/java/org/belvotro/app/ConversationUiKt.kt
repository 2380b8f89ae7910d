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

/*
 * Turns the conversation flag and endpoint string into a toolbar mode label, reading localized
 * text through appText except for the fixed Whisper label.
 */
/**
 * 把"是否对话模式 + endpoint"映射成工具栏里要展示的模式文案。
 *
 * 对话模式下 realtime 显示 GPT 实时,其余显示 "Whisper";
 * 非对话模式用 R.string.dictation_* 的"标准/实时"。
 */
internal fun modeLabel(isConversation: Boolean, endpoint: String): String {
    return if (isConversation) {
        when (endpoint) {
            "realtime" -> appText(R.string.conversation_gpt_realtime)
            else -> "Whisper"
        }
    } else {
        // Endpoint matching is exact and case-sensitive, so "Realtime" gets the standard label.
        when (endpoint) {
            "realtime" -> appText(R.string.dictation_realtime)
            else -> appText(R.string.dictation_standard)
        }
    }
}
