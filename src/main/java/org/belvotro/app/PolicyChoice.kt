/*
 * Record pairing an id and name with an availability flag.
 */
package org.belvotro.app

internal data class PolicyChoice(val id: String, val name: String, val available: Boolean)
