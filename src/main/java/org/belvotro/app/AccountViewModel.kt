/*
 * Holds the account screen's state in a StateFlow and runs the account, sign-in, consent, invite,
 * upgrade, logout and export requests behind it. Each piece of work captures a generation number
 * and a snapshot of the server, token, auth mode and account id, and drops its result when either
 * has moved on. Work that changes credentials sets writingCredentials while writing, so the
 * preference listener skips those writes. Google sign-in and deletion run as one tracked job
 * holding a GoogleLoginSession owner. An export has to be armed by prepareExport before
 * exportSelected.
 */
package org.belvotro.app

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class AccountViewModel(application: Application) : AndroidViewModel(application) {
    internal val settings = AppSettings(application)
    private val mutable = MutableStateFlow(AccountState())
    val state = mutable.asStateFlow()
    /**
     * When set, request calls this with path, body and the authenticated flag instead of using the
     * ApiClient.
     */
    internal var requestOverride: (suspend (String, JSONObject?, Boolean) -> JSONObject)? = null
    internal var googleCredentials: GoogleCredentialProvider = AndroidGoogleCredentials(application)
    /**
     * Bumped by load, googleAction, action, cancelGoogleLogin and outside credential changes.
     * Running coroutines compare their captured value against it to tell whether newer work has
     * taken over.
     */
    private var generation = 0
    private var googleJob: Job? = null
    private var googleOwner: Any? = null
    /**
     * The connection captured by prepareExport. It is compared, then cleared, in exportSelected.
     */
    private var exportOrigin: Connection? = null
    /**
     * The connection captured by the latest action. logout signs out locally only while the
     * connection still equals it.
     */
    private var actionConnection: Connection? = null
    /**
     * True while this model writes credential settings, so the listener does not treat its own
     * writes as outside changes.
     */
    private var writingCredentials = false
    /**
     * The listener below is kept in a field because SharedPreferences holds its listeners only
     * weakly.
     */
    private val prefs = application.getSharedPreferences("settings", Context.MODE_PRIVATE)

    // Credentials changed outside this model: drop in-flight work and reset the account state.
    private val credentialListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (!writingCredentials && key in setOf(
                "server",
                "token_encrypted",
                "account_id",
                "auth_mode"
            )
        ) {
            // Makes every running coroutine's captured generation stale, so each of them discards
            // its result.
            generation++
            googleJob?.cancel()
            googleJob = null
            googleOwner?.let(GoogleLoginSession::release)
            googleOwner = null
            // Starts from a fresh state but raises revision by one, so observers see the reset
            // even when the other fields match.
            update { AccountState(revision = it.revision + 1) }
        }
    }

    init {
        AppEntry.initialize(application)
        prefs.registerOnSharedPreferenceChangeListener(credentialListener)
    }

    /**
     * A data class, so two snapshots are equal only when all four settings are equal.
     */
    private fun connection() = Connection(settings.server, settings.token, settings.authMode, settings.accountId)

    private data class Connection(val server: String, val token: String, val mode: String, val account: String)

    fun prepareExport() {
        exportOrigin = if (AppEntry.allowed(settings)) connection() else null
    }

    fun exportSelected(uri: Uri) {
        // The export proceeds only if the connection still equals the one captured at
        // prepareExport. The origin is cleared either way, so one prepare allows at most one
        // export.
        val allowed = exportOrigin == connection() && AppEntry.allowed(settings)
        exportOrigin = null
        if (allowed) export(uri)
    }

    internal fun update(block: (AccountState) -> AccountState) { mutable.value = block(mutable.value) }

    /**
     * The connection and generation are captured before the call and checked after it. A change
     * throws CancellationException, which callers' cancellation branches treat as a discarded
     * response.
     */
    internal suspend fun request(client: ApiClient, path: String, body: JSONObject? = null, authenticated: Boolean = true): JSONObject {
        val requestConnection = connection()
        val requestGeneration = generation
        val response = requestOverride?.invoke(path, body, authenticated)
            ?: if (body == null) client.get(path, authenticated = authenticated) else client.post(path, body, authenticated)
        if (requestConnection != connection() || requestGeneration != generation) throw CancellationException("Connection changed")
        return response
    }

    fun load() {
        // A load already in progress, or any busy action, makes this a no-op.
        if (mutable.value.busy) return
        if (!prefs.contains("intro_completed") && settings.token.isBlank()) settings.introCompleted = false
        // The pre-increment makes results of any earlier load, action or Google job stale.
        val requestGeneration = ++generation
        // This is a var because it is re-captured after this load writes the account id itself.
        var requestConnection = connection()
        val client = ApiClient(settings)
        update { it.copy(busy = true, error = null, loaded = false) }
        viewModelScope.launch {
            try {
                val auth = request(client, "/v1/auth/options", authenticated = false)
                val loggedIn = settings.token.isNotBlank()
                val account = if (loggedIn) request(client, "/v1/account") else null
                var profileError: String? = null
                if (account != null) try {
                    // A personal account stores an empty account id. Any other account stores the
                    // server's id.
                    val accountId = if (account.optBoolean("personal")) "" else account.getString("id")
                    writingCredentials = true
                    // Without the flag, this write would trigger the listener and bump the
                    // generation, and this load would then discard its own result.
                    try { settings.accountId = accountId } finally { writingCredentials = false }
                    // Re-captures the connection so the account id just written is not mistaken
                    // for an outside change at the final check.
                    requestConnection = connection()
                    AppEntry.verified(settings, account)
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (_: Exception) { profileError = appText(R.string.account_verification_failed) }
                if (account == null) settings.accountId = ""
                // Policies are fetched when there is no account, the account is personal, or it
                // still has to consent (as AppEntry.verified reads it); a consented account skips them.
                val policies = if (account?.optBoolean("personal") == false && !account.optBoolean("consent_required", true)) null else request(client, "/v1/policies", authenticated = false)
                // The result is applied only when no newer work started and the connection is
                // unchanged.
                if (requestGeneration == generation && requestConnection == connection()) { update { it.copy(
                    busy = false, loaded = true, authOptions = auth, profile = account,
                    policies = policies, error = profileError
                ) }
                    // With no token the account id may already be "" (after a sign-out), so the
                    // settings listener doesn't move the entry on; the login page is shown here.
                    if (account == null) AppEntry.move(EntryPage.LOGIN)
                }
            } catch (cancelled: CancellationException) {
                // The cancellation is not rethrown. busy is cleared only if no newer work has
                // taken over the state.
                if (requestGeneration == generation) update { it.copy(busy = false, loaded = false) }
            } catch (failure: Exception) {
                if (requestGeneration == generation) {
                    AppEntry.failure(settings, failure)
                    // A failed load that keeps a stored token goes to RETRY, as a failed login does;
                    // without one, the login page shows the error and Try again.
                    AppEntry.move(if (settings.token.isNotBlank()) EntryPage.RETRY else EntryPage.LOGIN)
                    update { it.copy(
                        busy = false, loaded = false, profile = null, policies = null,
                        error = friendlyError(failure)
                    ) }
                }
            }
        }
    }

    /**
     * Does not touch busy or bump the generation, so it runs alongside other work without
     * cancelling it.
     */
    fun loadPlans() {
        val requestGeneration = generation
        val requestConnection = connection()
        viewModelScope.launch {
            try {
                val plans = request(ApiClient(settings), "/v1/plans", authenticated = false)
                if (requestGeneration == generation && requestConnection == connection()) update { it.copy(plans = plans) }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (_: Exception) {
                if (requestGeneration == generation) update { it.copy(error = appText(R.string.ui_could_not_load_plans_refresh_to_retry_7513)) }
            }
        }
    }

    /**
     * True when any voice session is active or the session stage is one of the four working
     * stages.
     */
    private fun voiceBusy(): Boolean = ConversationSession.isActive() || Session.activeId != null ||
        ModelLabAudioSession.isActive() || Session.state.value.stage in listOf(Stage.STARTING, Stage.RECORDING, Stage.PROCESSING, Stage.INSERTING)

    fun cancelGoogleLogin() {
        // With no Google job running this does nothing, so onCleared can call it unconditionally.
        val job = googleJob ?: return
        // The bump makes the cancelled job's finishOwner skip clearing state, which is done here
        // instead.
        generation++
        job.cancel()
        googleJob = null
        googleOwner?.let(GoogleLoginSession::release)
        googleOwner = null
        update { it.copy(busy = false) }
    }

    fun googleLogin(activity: Activity) = googleAction(activity, false, "")

    fun deleteWithGoogle(activity: Activity, confirmation: String) = googleAction(activity, true, confirmation)

    private fun googleAction(activity: Activity, deleting: Boolean, confirmation: String) {
        if (mutable.value.busy) return
        if (voiceBusy()) {
            update { it.copy(error = friendlyError(ApiFailure("busy"))) }
            return
        }
        // A fresh object identifies this attempt to GoogleLoginSession for acquire and release.
        val owner = Any()
        if (!GoogleLoginSession.acquire(owner)) {
            update { it.copy(error = friendlyError(ApiFailure("busy"))) }
            return
        }
        googleOwner = owner
        val requestGeneration = ++generation
        val requestConnection = connection()
        val client = ApiClient(settings)
        update { it.copy(busy = true, error = null, loaded = false) }

        // The activity must still be alive because the credential sign-in is shown through it.
        fun active() = requestGeneration == generation && requestConnection == connection() &&
            !activity.isFinishing && !activity.isDestroyed

        // The session is always released. The fields and busy flag are cleared only if this
        // attempt is still the newest.
        fun finishOwner() {
            GoogleLoginSession.release(owner)
            if (requestGeneration == generation) {
                googleOwner = null
                googleJob = null
                update { it.copy(busy = false) }
            }
        }

        // Started lazily so googleJob is assigned before the body runs. An early failure then runs
        // finishOwner after the assignment, and its clearing of googleJob is not overwritten.
        val job = viewModelScope.launch(start = CoroutineStart.LAZY) {
            try {
                // These checks throw ApiFailure so they reach the failure branch and show a
                // friendly error.
                if (settings.hasUnattributedCredentials) throw ApiFailure("public_service_switch_required")
                if (deleting && confirmation != "DELETE") throw ApiFailure("confirmation_required")
                if (!deleting && mutable.value.authOptions?.optBoolean("google_auth_available") != true) {
                    throw ApiFailure("google_auth_unavailable")
                }
                // The challenge is authenticated only for deletion, which needs the current
                // session.
                val challenge = request(
                    client, "/v1/auth/google/challenge",
                    JSONObject().put("purpose", if (deleting) "delete" else "login"),
                    authenticated = deleting
                )
                // A stale or dead activity ends the job quietly; the finally block still releases
                // the session.
                if (!active()) return@launch
                // The challenge's client_id and nonce are passed to the credential provider, which
                // returns the token sent back below.
                val googleToken = googleCredentials.signIn(activity, challenge.getString("client_id"), challenge.getString("nonce"))
                if (!active()) return@launch
                val body = JSONObject()
                    .put("challenge_id", challenge.getString("challenge_id"))
                    .put("challenge_secret", challenge.getString("challenge_secret"))
                    .put("id_token", googleToken)
                if (deleting) body.put("confirmation", confirmation)
                val result = request(client, if (deleting) "/v1/auth/delete/google" else "/v1/auth/google", body, authenticated = deleting)
                if (!active()) return@launch
                writingCredentials = true
                // Deletion signs out. Login stores the server from the snapshot taken at the
                // start, the new token, an empty account id and "account" mode.
                try { if (deleting) settings.signOut() else {
                    if (!prefs.contains("intro_completed")) settings.introCompleted = false
                    settings.server = requestConnection.server
                    settings.token = result.getString("access_token")
                    settings.accountId = ""
                    settings.authMode = "account"
                } } finally { writingCredentials = false }
                update { it.copy(
                    profile = null,
                    error = if (deleting) appText(R.string.ui_your_account_and_its_server_history_were_deleted_40ec) else appText(R.string.ui_signed_in_with_google_a624),
                    revision = it.revision + 1
                ) }
                // After deletion, a failure to clear stored credentials is ignored. After login, a
                // failure to load policies only sets an error and does not undo the sign-in.
                if (deleting) runCatching { googleCredentials.clear() } else {
                    refreshProfile()
                    try {
                        val policies = request(ApiClient(settings), "/v1/policies", authenticated = false)
                        update { it.copy(policies = policies) }
                    }
                    catch (cancelled: CancellationException) { throw cancelled }
                    catch (_: Exception) { update { it.copy(policies = null, error = appText(R.string.ui_could_not_load_policies_please_retry_48f9)) } }
                }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (failure: Exception) {
                if (requestGeneration == generation) {
                    AppEntry.failure(settings, failure)
                    // A failed login that still has a stored token sends the entry to RETRY.
                    if (!deleting && settings.token.isNotBlank()) AppEntry.move(EntryPage.RETRY)
                    update { it.copy(error = friendlyError(failure)) }
                }
            } finally {
                finishOwner()
            }
        }
        googleJob = job
        job.start()
    }

    private fun action(block: suspend () -> Unit) {
        // Refused while busy or while any Google session is held.
        if (mutable.value.busy || GoogleLoginSession.isActive()) return
        val requestGeneration = ++generation
        val requestConnection = connection()
        actionConnection = requestConnection
        update { it.copy(busy = true, error = null, loaded = false) }
        viewModelScope.launch {
            try {
                block()
                update { it.copy(busy = false, loaded = true) }
            }  catch (failure: Exception) {
                if (requestGeneration == generation) {
                    // The failure is reported to AppEntry only when the connection is unchanged. A
                    // cancellation is rethrown after that.
                    if (requestConnection == connection()) AppEntry.failure(settings, failure)
                    if (failure is CancellationException) throw failure
                    update { it.copy(
                        busy = false, error = friendlyError(failure), loaded = true,
                        revision = if ((failure as? ApiFailure)?.code == "unauthorized") it.revision + 1 else it.revision
                    ) }
                }
            }
        }
    }

    /**
     * Throws CancellationException if the connection changed during the call. A personal account
     * leaves the stored account id unchanged.
     */
    internal suspend fun refreshProfile() {
        val client = ApiClient(settings)
        val requestConnection = connection()
        val account = request(client, "/v1/account")
        if (requestConnection != connection()) throw CancellationException("Connection changed")
        writingCredentials = true
        try {
            if (!account.optBoolean("personal")) settings.accountId = account.getString("id")
        } finally { writingCredentials = false }
        update { it.copy(profile = account) }
        AppEntry.verified(settings, account)
    }

    private fun consentBody() = JSONObject().put("policy_version", mutable.value.policies?.getString("version"))
        .put("accepted_terms", true).put("accepted_privacy", true).put("age_confirmed", true)

    fun logout() = action {
        AppEntry.move(EntryPage.CHECKING)
        // This is also true when the mode is not "account", since no remote logout is needed then.
        val remoteLogoutFinished = try {
            if (settings.authMode == "account") request(ApiClient(settings), "/v1/auth/logout", JSONObject())
            true
        } catch (cancelled: CancellationException) { throw cancelled }
        catch (_: Exception) { false }
        finally {
            // Runs even when the remote logout fails, so the device is signed out unless the
            // connection changed meanwhile.
            if (actionConnection == connection()) {
                writingCredentials = true
                try { settings.signOut() } finally { writingCredentials = false }
            }
        }
        val clearedConnection = connection()
        val clearedGeneration = generation
        runCatching { googleCredentials.clear() }
        // Re-checks after clearing Google credentials, so a new sign-in made meanwhile is not
        // shown as signed out.
        if (clearedConnection != connection() || clearedGeneration != generation) {
            throw CancellationException("Connection changed")
        }
        update { it.copy(
            profile = null,
            error = if (remoteLogoutFinished) appText(R.string.ui_signed_out_a12f) else appText(R.string.ui_signed_out_on_this_device_a_connection_issue_prevent_bba7),
            revision = it.revision + 1
        ) }
    }

    fun switchToPublicService() = action {
        // Thrown inside the action, so the busy message reaches the state through action's failure
        // branch.
        if (voiceBusy()) throw ApiFailure("busy")
        writingCredentials = true
        try { settings.switchToPublicService() } finally { writingCredentials = false }
        update { it.copy(
            profile = null, plans = null, policies = null, error = appText(R.string.ui_switched_to_belvotro_accounts_sign_in_with_google_4661),
            revision = it.revision + 1, authOptions = null
        ) }
    }

    fun acceptPolicies() = action {
        // Without loaded policies, or when the profile does not require consent, the action ends
        // quietly as a success.
        if (mutable.value.policies == null) return@action
        if (mutable.value.profile?.optBoolean("consent_required") != true) return@action
        request(ApiClient(settings), "/v1/account/consent", consentBody())
        refreshProfile()
        update { it.copy(error = appText(R.string.ui_accepted_the_latest_policies_e351)) }
    }

    fun requestUpgrade(product: String) = action {
        // UpgradeRequest receives this model and does its work inside the action.
        UpgradeRequest(product, this).run()
    }

    fun registerInvite(code: String) = action {
        // The code is trimmed before it is sent.
        request(ApiClient(settings), "/v1/account/invite", JSONObject().put("code", code.trim()))
        refreshProfile()
        update { it.copy(error = appText(R.string.plans_invite_reserved)) }
    }

    fun export(uri: Uri) = action {
        val client = ApiClient(settings)
        val requestConnection = connection()
        val requestGeneration = generation
        // The export runs on the IO dispatcher, and the connection is checked again afterwards
        // before success is reported.
        withContext(Dispatchers.IO) { exportTo(uri, client) }
        if (requestConnection != connection() || requestGeneration != generation) throw CancellationException("Connection changed")
        update { it.copy(error = appText(R.string.ui_exported_your_account_and_usage_history_e21a) )}
    }

    override fun onCleared() {
        // Releases any Google session before the listener is unregistered.
        cancelGoogleLogin()
        prefs.unregisterOnSharedPreferenceChangeListener(credentialListener)
        super.onCleared()
    }
}
