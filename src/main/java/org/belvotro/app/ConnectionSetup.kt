/*
 * Works out whether the app can reach its server with the stored settings. It returns normally on
 * success and otherwise throws ApiFailure with a code naming what the user must do. Unattributed
 * credentials and the signed-out mode are rejected before any network call. Account mode accepts
 * only a passing check. Other modes try an existing token first and, outside the public-service
 * build, fall back to bootstrap and a fresh check.
 */
package org.belvotro.app

import java.util.concurrent.CancellationException

object ConnectionSetup {
    suspend fun connect(settings: AppSettings) {
        // Captured before any suspending call, so a later comparison can tell whether the settings
        // were edited while the check ran.
        val recoveryFields = listOf(
            settings.server,
            settings.token,
            settings.authMode,
            settings.accountId
        )
        if (settings.hasUnattributedCredentials) {
            throw ApiFailure("public_service_switch_required")
        }
        if (settings.authMode == "signed_out") {
            throw ApiFailure("login_required")
        }
        if (settings.authMode == "account") {
            try {
                if (ApiClient(settings).check()) return
                // Caught just below and rethrown unchanged, since its code is not an
                // authentication code.
                throw ApiFailure("server_error")
            } catch (failure: ApiFailure) {
                // Sign out only if the connection fields are unchanged since the check started.
                val authenticationFailed = when (failure.code) {
                    "unauthorized", "missing_token" -> true
                    else -> false
                }
                if (authenticationFailed) {
                    val fieldsChanged = recoveryFields != listOf(
                        settings.server,
                        settings.token,
                        settings.authMode,
                        settings.accountId
                    )
                    if (!fieldsChanged) settings.signOut()
                    throw ApiFailure("login_required")
                }
                throw failure
            }
        }
        if (settings.token.isNotBlank()) try {
            if (ApiClient(settings).check()) return
            if (AppSettings.isPublicServiceBuild()) throw ApiFailure("server_error")
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Exception) {
            // The public build propagates the error; otherwise fall through to bootstrap.
            if (AppSettings.isPublicServiceBuild()) throw failure
        }
        if (AppSettings.isPublicServiceBuild()) {
            throw ApiFailure(
                if (settings.usesPublicService) {
                    "login_required"
                } else {
                    "personal_connection_required"
                }
            )
        }
        ApiClient(settings).bootstrap()
        if (!ApiClient(settings).check()) throw ApiFailure("server_error")
    }
}
