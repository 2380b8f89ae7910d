/*
 * Drives the history tab through the app's own screens against StubServer. Runs are put straight
 * into the server's model lab with lab.record, and each test then reads the list, totals, vote and
 * delete through LabScreen's text search and presses. The first test checks the list, the totals,
 * a vote and a delete. The second makes rewrites on the writing page, turns history recording off
 * before the last one, and checks which rewrites reach the history.
 */
package org.belvotro.app

import org.belvotro.app.LabScreen.back
import org.belvotro.app.LabScreen.check
import org.belvotro.app.LabScreen.click
import org.belvotro.app.LabScreen.clickNth
import org.belvotro.app.LabScreen.lab
import org.belvotro.app.LabScreen.s
import org.belvotro.app.LabScreen.settings
import org.belvotro.app.LabScreen.texts
import org.belvotro.app.LabScreen.type
import org.belvotro.app.stubs.MicrophoneStub
import org.belvotro.app.stubs.RobolectricHost
import org.belvotro.app.stubs.RobolectricHost.settle
import org.belvotro.app.stubs.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The history tab shows the runs and their summary, and sends a vote and a delete. */
@RunWith(RobolectricTestRunner::class)
class HistoryTabTest {
    /**
     * Stops StubServer after each test, so every test starts its own server and data.
     */
    @After fun stop() = StubServer.stop()

    @Test fun historyShowsRunsAndSendsVotesAndDeletes() {
        StubServer.start()
        // The tester role lets this account record comparison runs and vote on them.
        val activity = RobolectricHost.startHome { it.role = "tester" }
        // getValue throws if StubServer has no such account, so the account must exist when the
        // server starts.
        val ada = StubServer.api.accounts.getValue("ada@example.com")
        lab.record(ada, "good  morning team", listOf("luna", "sonnet"))
        // The newest run keeps its JSON object in run, so later steps can read the feedback and id
        // the server stores on it.
        val run = lab.record(ada, "see you  at noon", listOf("haiku", "sol"), language = "ko")
        click(s(R.string.ui_history_4b0c))
        // The list shows each run's cleaned text, so "see you  at noon" appears as "See you at
        // noon.", with single spaces, a capital and a full stop.
        settle { "See you at noon." in texts() }
        assertTrue(texts().toString(), "Good morning team." in texts())
        click("통계 보기")
        // The counts 2, 2, 0 match the two recorded runs, both made with two models, and no vote
        // yet.
        settle { s(R.string.ui_total_comparisons_ratings_94f1, 2, 2, 0) in texts() }
        assertTrue(texts().toString(), s(R.string.ui_total_comparisons_ratings_94f1, 2, 2, 0) in texts())
        back(activity)
        // Choosing the second result of the newest run sends the vote.
        click("See you at noon.")
        // Opening the run shows its detail, and the rating button leads to one result per model.
        settle { s(R.string.design_rating) in texts() }
        click(s(R.string.design_rating))
        settle { "Sol" in texts() }
        // Index 1 presses the second matching control in screen order. The run was recorded with
        // haiku then sol, so the vote goes to sol.
        clickNth(s(R.string.ui_save_copy_dff1), 1)
        // Waits for both the stored feedback and the end of the history reload, so the text checks
        // below read the refreshed list.
        settle { run.optJSONObject("feedback") != null && !activity.modelLab.state.value.loadingHistory }
        assertTrue(StubServer.log.toString(), "POST voice-server.example/v1/feedback" in StubServer.log)
        assertEquals("preferred", run.getJSONObject("feedback").getString("verdict"))
        assertEquals("sol", run.getJSONObject("feedback").getString("model_id"))
        back(activity)
        // After going back, the run's row names the chosen model.
        settle { s(R.string.ui_selected_7516, "Sol") in texts() }
        assertTrue(texts().toString(), s(R.string.ui_selected_7516, "Sol") in texts())
        // Deleting it asks first, then reaches the server and the list follows.
        click("SEE YOU AT NOON.")
        // The detail must show the delete action before it can be pressed.
        settle { s(R.string.ui_delete_this_record_bb53) in texts() }
        click(s(R.string.ui_delete_this_record_bb53))
        // Deleting asks for confirmation, so the button with this label appears only after the
        // first press.
        settle { "삭제" in texts() }
        click("삭제")
        // Waits until the deleted run is gone and the older run is still listed, so a list that is
        // only reloading does not pass.
        settle { "SEE YOU AT NOON." !in texts() && "Good morning team." in texts() }
        // Matches the exact DELETE path with the run's id, so a delete of the other run would not
        // count.
        assertTrue(StubServer.log.toString(), StubServer.log.any { it == "DELETE voice-server.example/v1/monitoring/runs/" + run.getString("id") })
        // Two runs were recorded and one was deleted, so one is left on the server.
        assertEquals(1, lab.runs.size)
        assertFalse("SEE YOU AT NOON." in texts())
    }
}

/** Rewrites made on the writing page with history on are listed in the history and its totals; one made with it off is not. */
@RunWith(RobolectricTestRunner::class)
class HistoryRewriteTest {
    /**
     * Stops StubServer after each test.
     */
    @After fun stop() = StubServer.stop()

    @Test fun rewritesWithHistoryOnAreListed() {
        StubServer.start()
        val activity = RobolectricHost.startHome()
        // VoiceDevice types into and reads the writing page's fields.
        val device = VoiceDevice()
        // Opens the writing page and lets it settle before the first rewrite.
        RobolectricHost.click(activity, s(R.string.design_writing_page)); settle(500)
        // Types the text, presses apply, waits up to ten seconds for the result in the fields,
        // then presses again so the next rewrite starts from an empty page.
        fun rewrite(text: String, result: String) {
            device.type(activity, text); settle(300)
            RobolectricHost.click(activity, s(R.string.design_apply))
            settle(10_000) { result in device.fields(activity) }
            RobolectricHost.click(activity, s(R.string.design_again)); settle(300)
        }
        rewrite("good  morning team", "Good morning team.")
        rewrite("see you  at noon", "See you at noon.")
        // Turns recording off before the third rewrite, so only the first two may reach the
        // history.
        settings.setRecordHistory(false)
        rewrite("not  kept", "Not kept.")
        back(activity)
        click(s(R.string.ui_history_4b0c))
        settle { "See you at noon." in texts() }
        assertTrue(texts().toString(), "Good morning team." in texts())
        assertFalse(texts().toString(), "Not kept." in texts())
        click("통계 보기")
        // Two rewrites, zero comparisons and zero ratings: rewrites are counted, but not as
        // comparisons.
        settle { s(R.string.ui_total_comparisons_ratings_94f1, 2, 0, 0) in texts() }
        assertTrue(texts().toString(), s(R.string.ui_total_comparisons_ratings_94f1, 2, 0, 0) in texts())
        // A rewrite's run is deleted like a comparison's.
        back(activity)
        click("See you at noon.")
        settle { s(R.string.ui_delete_this_record_bb53) in texts() }
        click(s(R.string.ui_delete_this_record_bb53))
        settle { "삭제" in texts() }
        click("삭제")
        // Only two rewrites were stored, because the third was made with recording off, so
        // deleting one leaves a single run.
        settle { lab.runs.size == 1 }
        assertEquals(1, lab.runs.size)
    }
}
