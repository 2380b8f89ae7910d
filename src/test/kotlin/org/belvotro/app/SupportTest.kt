/*
 * Drives the help and feedback screen as a normal user on a phone-sized screen with native
 * graphics, so text layout and bounds are measured. Four requests dated now are seeded for the
 * account, so the one the test sends is the fifth within 24 hours and the next is the sixth. The
 * send helper types a message, taps send and waits for the support state to stop being busy. The
 * test then checks the stored request, the user's list and the refusal.
 */
package org.belvotro.app

import java.time.Instant
import org.belvotro.app.AdminUi.tap
import org.belvotro.app.AdminUi.type
import org.belvotro.app.stubs.RobolectricHost.bounds
import org.belvotro.app.stubs.RobolectricHost.settle
import org.belvotro.app.stubs.RobolectricHost.texts
import org.belvotro.app.stubs.StubServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Help and feedback (Settings › Account and app): a user sends a request and finds it in their list; a sixth in a day is refused. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SupportTest {
    @After fun stop() = StubServer.stop()

    /**
     * Expects the form with the message field to be showing. It returns only once the send has
     * completed or been refused.
     */
    private fun send(activity: MainActivity, message: String) {
        type(activity, activity.getString(R.string.ui_message_f9e1), message)
        tap(activity, activity.getString(R.string.ui_send_feedback_49ab))
        settle { !activity.support.state.value.busy }
    }

    @Test fun aUserSendsARequestAndSeesItInTheirList() {
        StubServer.start()
        val stub = StubServer.api.admin
        val ada = StubServer.api.accounts.getValue("ada@example.com".also(StubServer.api::issueToken))
        // Four sent earlier today.
        repeat(4) { stub.support += JSONObject().put("id", "sup_$it").put("user_id", ada.id).put("request_id", "r$it")
            .put("category", "other").put("message", "Earlier note $it").put("status", "new").put("created_at", Instant.now().toString()) }
        val activity = SupportUi.open("ada@example.com", "user")
        // A user account sees no operator inbox entry.
        assertFalse(activity.getString(R.string.ui_feedback_inbox_admin_0c24) in texts(activity))
        // On a phone each category chip keeps its label on one line.
        assertEquals(bounds(activity, activity.getString(R.string.ui_bug_or_problem_45f7)).height, bounds(activity, activity.getString(R.string.ui_other_feedback_062c)).height, 0.5f)
        send(activity, "The keyboard hides the send button")
        assertTrue(texts(activity).toString(), activity.getString(R.string.ui_feedback_received_we_will_review_your_message_edce) in texts(activity))
        // The sent text can't be sent again under another category.
        runCatching { tap(activity, activity.getString(R.string.ui_feature_suggestion_e488)) }
        assertFalse(activity.getString(R.string.ui_send_feedback_49ab) in texts(activity))
        val sent = stub.support.last()
        // The request is stored as bug even though no chip was tapped before sending. Its app
        // version is the version name followed by the code in parentheses.
        assertEquals("bug" to "${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})", sent.getString("category") to sent.getString("app_version"))
        tap(activity, activity.getString(R.string.ui_my_feedback_c13a))
        // The list holds the four seeded requests plus the new one, 5 in all.
        settle { activity.support.state.value.requests.size == 5 }
        assertTrue("The keyboard hides the send button" in texts(activity))

        // A sixth within 24 hours is refused with its reason, and nothing is stored.
        tap(activity, activity.getString(R.string.ui_write_feedback_6a64))
        tap(activity, activity.getString(R.string.ui_write_new_feedback_4b3b))
        send(activity, "One more thing")
        // The sixth request shows the refusal text and gets no sentId, and the stub store still
        // holds 5.
        assertTrue(texts(activity).toString(), activity.getString(R.string.ui_you_can_send_up_to_5_submissions_per_24_hours_please_5fa7) in texts(activity))
        assertNull(activity.support.state.value.sentId)
        assertEquals(5, stub.support.size)
    }
}
