package org.belvotro.app

/**
 * Thrown when an admin users response names a channel other than stable.
 */
internal class AdminUsersChannelMismatch : Exception()
