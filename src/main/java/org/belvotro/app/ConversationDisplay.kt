/*
 * Immutable settings for the conversation screen: how its halves split and how each half is
 * rotated.
 */
package org.belvotro.app

data class ConversationDisplay(
    val split: ConversationSplit = ConversationSplit.AUTO,
    val rotationA: Int = 0,
    val rotationB: Int = 0
) {
    init {
        require(rotationA in angles && rotationB in angles)
    }

    // In automatic mode the split turns horizontal at 600dp and wider.
    fun horizontal(windowWidthDp: Float): Boolean = split == ConversationSplit.HORIZONTAL ||
        (split == ConversationSplit.AUTO && windowWidthDp >= 600f)

    /**
     * 270 wraps to 0, which keeps the value inside angles so init passes.
     */
    fun rotateA() = copy(rotationA = (rotationA + 90) % 360)
    fun rotateB() = copy(rotationB = (rotationB + 90) % 360)

    companion object {
        val angles = listOf(0, 90, 180, 270)
    }
}
