/*
 * Loads one account session into the view model: it connects first in personal mode, fetches the
 * account if a token is set, then loads sign-in options and plans. The ticket marks this attempt,
 * and each stage checks it against viewModel.generation before writing, so a newer load's results
 * are never overwritten. Failures other than cancellation become a user message.
 */
package org.belvotro.app

import java.util.concurrent.CancellationException

class AccountLoader(
  private val origin: AccountViewModel.Connection,
  private val viewModel: AccountViewModel,
  private val ticket: Int,
  private val client: ApiClient,
) {
  suspend fun run() {
    // Also requires the connection to be unchanged since the loader was created; used only outside
    // personal mode.
    fun isCurrent(): Boolean = ticket == viewModel.generation && origin == viewModel.connection()
    try {
      if (origin.mode == "personal") {
        ConnectionSetup.connect(viewModel.settings)
      }
      // A newer load has started; its results win.
      if (ticket != viewModel.generation) {
        return
      }
      // With a blank token no request is made, so localAccount is null and the flow sends the user
      // to the login page.
      val localAccount = if (viewModel.settings.token.isNotBlank()) {
        viewModel.request(ApiClient(viewModel.settings), "/v1/account")
      } else {
        null
      }
      if (origin.mode != "personal" && !isCurrent()) {
        return
      }
      if (ticket != viewModel.generation) {
        return
      }
      // The flag is cleared in finally even if getString throws because "id" is missing.
      viewModel.writingCredentials = true
      try {
        if (localAccount != null && !localAccount.optBoolean("personal")) {
          viewModel.settings.accountId = localAccount.getString("id")
        }
      } finally {
        viewModel.writingCredentials = false
      }
      viewModel.update { it.copy(account = localAccount) }
      if (localAccount != null && !viewModel.prefs.contains("intro_completed")) {
        // Only set when never stored; for example personal=false with no consent_required key
        // defaults to true, giving false.
        viewModel.settings.introCompleted = localAccount.let {
          it.optBoolean("personal") || !it.optBoolean("consent_required", true)
        }
      }
      if (localAccount != null) {
        AppEntry.verified(viewModel.settings, localAccount)
      } else {
        AppEntry.move(EntryPage.LOGIN)
      }
      // Later stages compare against this snapshot, not origin.
      val current = viewModel.connection()
      try {
        val authOptions = viewModel.request(client, "/v1/auth/options", authenticated = false)
        if (ticket == viewModel.generation && current == viewModel.connection()) {
          viewModel.update { it.copy(authOptions = authOptions) }
        }
      } catch (error: CancellationException) {
        throw error
      } catch (error: Exception) {
        // The options failure is shown only when no account loaded.
        if (ticket == viewModel.generation && localAccount == null) {
          viewModel.update { it.copy(message = appText(R.string.ui_could_not_load_sign_in_settings_please_retry_2d1b)) }
        }
      }
      if (ticket == viewModel.generation && current == viewModel.connection()) {
        viewModel.update { it.copy(loadingAuth = false, loadingPlans = true) }
        try {
          val plans = viewModel.request(client, "/v1/policies", authenticated = false)
          if (ticket == viewModel.generation && current == viewModel.connection()) {
            viewModel.update { it.copy(plans = plans) }
          }
        } catch (error: CancellationException) {
          throw error
        } catch (error: Exception) {
          if (ticket == viewModel.generation) {
            viewModel.update { it.copy(message = appText(R.string.ui_could_not_load_policies_please_retry_48f9)) }
          }
        }
      }
    } catch (error: CancellationException) {
      // Cancellation is rethrown so it is not reported as an error.
      throw error
    } catch (error: Exception) {
      if (ticket == viewModel.generation) {
        AppEntry.failure(viewModel.settings, error)
        if (viewModel.settings.authMode != "signed_out") {
          AppEntry.move(EntryPage.RETRY)
        }
        viewModel.update { it.copy(message = friendlyError(error)) }
      }
    } finally {
      // Clears both loading flags on every exit path, but only for the current ticket.
      if (ticket == viewModel.generation) {
        viewModel.update { it.copy(loadingAuth = false, loadingPlans = false) }
      }
    }
  }
}
