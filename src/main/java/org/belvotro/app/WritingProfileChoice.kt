/*
 * Immutable pair of model and effort strings with value equality.
 */
package org.belvotro.app

internal data class WritingProfileChoice(val model: String, val effort: String)
