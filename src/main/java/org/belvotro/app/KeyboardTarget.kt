package org.belvotro.app

/**
 * The text around the cursor of one field as the keyboard saw it: start and end mark the selection
 * inside text, and offset is where text begins in the full field (-1 while unknown). epoch changes
 * with every new input connection, so equal targets mean the same field, text and selection.
 */
data class KeyboardTarget(
    val packageName: String,
    val fieldId: Int,
    val epoch: Int,
    val text: String,
    val start: Int,
    val end: Int,
    val offset: Int = -1,
)
