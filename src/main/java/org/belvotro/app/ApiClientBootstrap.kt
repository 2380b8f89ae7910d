/*
 * Saves a new server and token into settings, guarded by a connection check.
 */
package org.belvotro.app

import java.net.URI
import java.util.concurrent.CancellationException

internal fun ApiClient.bootstrapApply(server: URI, token: String) {
    // Any change in server, token, auth mode or account since entry cancels the write.
    if (entryIdentity != listOf(settings.server, settings.token, settings.authMode, settings.accountId))
        throw CancellationException("Connection changed")
    val value = server.toString()
    settings.server = value; settings.token = token
}
