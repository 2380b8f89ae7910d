package org.belvotro.app

/**
 * Private to this file, so it can only be thrown and caught here.
 */
private class AdminUsersChannelMismatch : Exception()
