/*
 * Seeds one support request from another account into the stub server's admin store, opens the
 * support screen as an operator, and marks the request reviewed. Loading and updating are
 * asynchronous, so it waits on the support state each time. It then checks both the stub store and
 * the label on screen.
 */
package org.belvotro.app

import java.time.Instant
import org.belvotro.app.AdminUi.tap
import org.belvotro.app.stubs.RobolectricHost.settle
import org.belvotro.app.stubs.RobolectricHost.texts
import org.belvotro.app.stubs.StubServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Help and feedback for an operator: the inbox lists every user's requests, and one is marked reviewed. */
@RunWith(RobolectricTestRunner::class)
class SupportInboxTest {
    @After fun stop() = StubServer.stop()

    @Test fun anOperatorMarksARequestReviewed() {
        StubServer.start()
        // Issues a token for the address and then looks up the account record, whose id and email
        // go into the seeded request.
        val bob = StubServer.api.accounts.getValue("bob@example.com".also(StubServer.api::issueToken))
        StubServer.api.admin.support += JSONObject().put("id", "sup_bob").put("request_id", "r1").put("user_id", bob.id).put("email", bob.email)
            .put("category", "idea").put("message", "Please add a dark theme").put("status", "new").put("created_at", Instant.now().toString())
        val activity = SupportUi.open("ops@example.com", "operator")
        tap(activity, activity.getString(R.string.ui_feedback_inbox_admin_0c24))
        settle { activity.support.state.value.requests.isNotEmpty() }
        assertTrue(texts(activity).toString(), "Please add a dark theme" in texts(activity))
        tap(activity, activity.getString(R.string.ui_mark_reviewed_278d))
        // Done once nothing is busy and the first request's status reads reviewed.
        settle { activity.support.state.value.run { !busy && requests.first().optString("status") == "reviewed" } }
        assertEquals("reviewed", StubServer.api.admin.support.single().getString("status"))
        // A short settle lets the list redraw before its texts are read.
        settle(300)
        assertTrue(texts(activity).any { activity.getString(R.string.ui_reviewed_f788) in it })
    }
}
