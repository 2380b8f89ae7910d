/*
 * Immutable value holding a package name, window, node hash, optional view id, text and a
 * start–end range, plus optional epochs and offset.
 */
package org.belvotro.app

data class TargetSnapshot(
    val packageName: String,
    val window: Int,
    val nodeHash: Int,
    val viewId: String?,
    val text: String,
    val start: Int,
    val end: Int,
    val inputEpoch: Long? = null,
    val fieldId: Int? = null,
    val offset: Int = 0,
    val connectionEpoch: Long = 0L,
)
