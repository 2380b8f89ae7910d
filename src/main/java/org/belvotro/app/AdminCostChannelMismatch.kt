/*
 * Declares a message-less IllegalArgumentException subtype that code can throw and catch by type.
 */
package org.belvotro.app

internal class AdminCostChannelMismatch : IllegalArgumentException()
