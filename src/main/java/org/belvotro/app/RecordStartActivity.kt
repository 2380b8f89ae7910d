/*
 * Checks, on first resume, that the app is still allowed to run, that no conversation or Google
 * sign-in session blocks voice input, that the shared Session is in the STARTING stage for this
 * intent's requestId, and that microphone permission is granted. Only when all checks pass does it
 * start RecordingService in the foreground with the same requestId. Each failed check closes the
 * task, sometimes after reporting to Session first.
 */
package org.belvotro.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.TextView

/**
 * Trampoline `Activity` that verifies the in-process session is still
 * live, then hands off to the real `RecordingService` and finishes
 * shortly afterwards.
 */
class RecordStartActivity : Activity() {

    /**
     * Makes the checks and the service start run once per instance, even if onResume fires again
     * during the 300 ms before finishing.
     */
    private var started = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This short-lived screen takes neither focus nor touches.
        window.addFlags(
            android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        )
        val tv = TextView(this)
        tv.text = appText(R.string.ui_preparing_recording_02cd)
        tv.textSize = 18f
        tv.setPadding(32, 64, 32, 32)
        setContentView(tv)
    }

    override fun onResume() {
        super.onResume()
        if (started) return
        started = true

        val requestId = intent.getStringExtra("requestId")
        val ctx = this
        AppEntry.initialize(ctx)
        val settings = AppSettings(ctx)
        // When not allowed, the session is cancelled and MainActivity is shown instead of
        // recording.
        if (!AppEntry.allowed(settings)) {
            Session.cancel()
            startActivity(Intent(ctx, MainActivity::class.java))
            finishAndRemoveTask()
            return
        }

        if (ConversationSession.isActive() || GoogleLoginSession.isActive()) {
            // Only the session that matches this request gets the blocking message; a stale
            // request just closes.
            if (Session.activeId == requestId) {
                val text = if (GoogleLoginSession.isActive()) {
                    appText(R.string.ui_finish_google_sign_in_before_starting_voice_input_6011)
                } else {
                    appText(R.string.ui_end_conversation_mode_before_starting_voice_input_386e)
                }
                Session.finish(text)
            }
            finishAndRemoveTask()
            return
        }

        val st = Session.state.value
        // A request whose id no longer matches, or whose stage has moved past STARTING, exits
        // without touching Session.
        if (st.stage != Stage.STARTING || Session.activeId != requestId) {
            finishAndRemoveTask()
            return
        }
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            Session.error(appText(R.string.ui_allow_microphone_access_in_the_app_cf12))
            finishAndRemoveTask()
            return
        }

        startForegroundService(
            Intent(ctx, RecordingService::class.java).putExtra("requestId", requestId)
        )
        window.decorView.postDelayed({ finishAndRemoveTask() }, 300)
    }
}
