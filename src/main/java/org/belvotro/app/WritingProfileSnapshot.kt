/*
 * Immutable revision number plus a string-keyed map of WritingProfileChoice values.
 */
package org.belvotro.app

internal data class WritingProfileSnapshot(
    val revision: Int,
    val values: Map<String, WritingProfileChoice>,
)
