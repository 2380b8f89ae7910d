/*
 * Decides which entry page the app shows and whether the current connection settings have passed a
 * profile check. initialize registers one preference listener: a change to any connection key
 * drops the verified identity, clears CommandMemory and moves to LOGIN or CHECKING. verified and
 * failure pick the next page after a profile fetch or an API error. allowed requires both HOME and
 * an identity matching the verified one.
 */
package org.belvotro.app

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

object AppEntry {
    private var context: Context? = null
    private var listener: SharedPreferences.OnSharedPreferenceChangeListener? = null
    private val mutable = MutableStateFlow(EntryPage.CHECKING)
    val state: StateFlow<EntryPage> = mutable.asStateFlow()
    /**
     * Compared by list equality, so a change to any of the four identity fields invalidates it.
     */
    @Volatile private var verifiedConnection: List<String>? = null
    private fun identity(s: AppSettings) = listOf(s.server, s.token, s.authMode, s.accountId)
    @Synchronized fun initialize(ctx: Context) {
        // Repeated calls are ignored, so only the first context's application context is kept.
        if (context != null) return
        val app = ctx.applicationContext
        context = app
        listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key in listOf("server", "token_encrypted", "auth_mode", "account_id")) {
                verifiedConnection = null
                CommandMemory.clear()
                move(if (AppSettings(app).authMode == "signed_out") EntryPage.LOGIN else EntryPage.CHECKING)
            }
        }
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(listener)
    }
    fun allowed(s: AppSettings) = mutable.value == EntryPage.HOME && verifiedConnection == identity(s)
    fun verified(s: AppSettings, profile: JSONObject) {
        verifiedConnection = identity(s)
        // consent_required defaults to true, so a non-personal profile without that field goes to
        // CONSENT.
        move(if (!profile.optBoolean("personal") && profile.optBoolean("consent_required", true)) EntryPage.CONSENT else if (!s.introCompleted) EntryPage.INTRO else EntryPage.HOME)
    }
    fun completeIntro(s: AppSettings) { if (mutable.value == EntryPage.INTRO && verifiedConnection == identity(s)) { s.introCompleted = true; move(EntryPage.HOME) } }
    fun move(page: EntryPage) {
        if (page != EntryPage.HOME) {
            val recording = Session.activeId
            Session.cancel()
            // The service is stopped only if a recording was active before cancel and none is
            // active when the posted check runs.
            context?.let { app -> Handler(Looper.getMainLooper()).post { if (recording != null && Session.activeId == null) app.stopService(Intent(app, RecordingService::class.java)) } }
        }
        mutable.value = page
    }
    fun failure(s: AppSettings, error: Exception) {
        val api = error as? ApiFailure ?: return
        // A 401 status signs out whatever the error code is.
        if (api.code == "unauthorized" || api.code == "missing_token" || api.code == "login_required" || api.httpStatus == 401) { s.signOut(); move(EntryPage.LOGIN) }
        else if (api.code == "consent_required") move(EntryPage.CONSENT)
    }
}
