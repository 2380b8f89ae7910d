/*
 * Records two lab runs for a tester account, one of them in Korean, and filters the history by
 * Korean. It then clears the server's runs so that voting on the Korean record and deleting it
 * both fail with their messages. Finally it checks that the failed history vote does not show its
 * message on the model comparison page.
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

/** The history tab filters by language, and reports a vote and a delete that the server refused. */
@RunWith(RobolectricTestRunner::class)
class HistoryFailureTest {
    @After fun stop() = StubServer.stop()

    @Test fun historyFiltersByLanguageAndReportsFailedVotesAndDeletes() {
        StubServer.start()
        val activity = RobolectricHost.startHome { it.role = "tester" }
        val ada = StubServer.api.accounts.getValue("ada@example.com")
        // The records show as capitalized sentences with single spaces and a full stop, so the
        // test looks for that form.
        lab.record(ada, "good  morning team", listOf("luna", "sonnet"))
        // Only this run carries language "ko", which the Korean filter keeps.
        lab.record(ada, "see you  at noon", listOf("haiku", "sol"), language = "ko")
        click(s(R.string.ui_history_4b0c))
        settle { "Good morning team." in texts() }
        click("한국어")
        settle { "Good morning team." !in texts() && "See you at noon." in texts() }
        assertFalse(texts().toString(), "Good morning team." in texts())
        // The run is gone on the server meanwhile: the vote and the delete both say so.
        click("See you at noon.")
        settle { s(R.string.design_rating) in texts() }
        // Clearing the server's runs after the record is opened makes both the vote and the delete
        // target a run that no longer exists.
        lab.runs.clear()
        click(s(R.string.design_rating))
        settle { s(R.string.ui_save_copy_dff1) in texts() }
        click(s(R.string.ui_save_copy_dff1))
        // Waits for the vote request to finish before going back to the list, where the message
        // shows.
        settle { !activity.modelLab.state.value.voting }
        back(activity)
        settle { s(R.string.ui_could_not_save_your_rating_9cfd) in texts() }
        assertTrue(texts().toString(), s(R.string.ui_could_not_save_your_rating_9cfd) in texts())
        click("See you at noon.")
        settle { s(R.string.ui_delete_this_record_bb53) in texts() }
        click(s(R.string.ui_delete_this_record_bb53))
        // Delete asks for confirmation before sending the request.
        settle { "삭제" in texts() }
        click("삭제")
        settle { s(R.string.ui_could_not_delete_history_please_retry_7536) in texts() }
        assertTrue(texts().toString(), s(R.string.ui_could_not_delete_history_please_retry_7536) in texts())
        // The failed history vote is not the comparison page's.
        back(activity)
        click(s(R.string.design_home))
        // The comparison entry may take a moment to appear on home, so the wait is bounded by
        // 1_000.
        settle(1_000) { s(R.string.model_picker_compare) in RobolectricHost.texts(activity) }
        click(s(R.string.model_picker_compare))
        settle { s(R.string.ui_compare_selected_models_6353) in texts() }
        // The comparison page's own save-failure message must be absent.
        assertFalse(texts().toString(), s(R.string.ui_could_not_save_your_choice_please_retry_06fa) in texts())
    }
}
