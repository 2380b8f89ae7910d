/*
 * Rewrites typed text on the writing page against StubServer, which WritingCase starts before each
 * test and stops after it. The VoiceDevice types into Compose text fields and reads them back.
 * WritingTest checks the cost estimate, the charge, the result field, the request log and the
 * stored result. WritingRefusalTest checks that blank text cannot be applied and that an account
 * with no microcredits gets the insufficient-credits message and no stored result.
 */
package org.belvotro.app

import org.belvotro.app.stubs.RobolectricHost
import org.belvotro.app.stubs.RobolectricHost.click
import org.belvotro.app.stubs.RobolectricHost.settle
import org.belvotro.app.stubs.RobolectricHost.texts
import org.belvotro.app.stubs.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The writing page rewrites typed text through the server. */
@RunWith(RobolectricTestRunner::class)
internal abstract class WritingCase {
    /**
     * Used only to type into and read text fields; no recording happens in these tests.
     */
    protected val device = VoiceDevice()

    @Before fun start() = StubServer.start()
    @After fun stop() = StubServer.stop()
}

internal class WritingTest : WritingCase() {
    @Test fun writingPageRewritesTypedText() {
        val a = RobolectricHost.startHome()
        click(a, a.getString(R.string.design_writing_page)); settle(500)
        device.type(a, "hello   world"); settle(300)
        // The estimate for 13 characters is the policy's minimum, and that is what the rewrite costs.
        assertTrue(texts(a).toString(), a.getString(R.string.credits_estimate, "0.01") in texts(a))
        val ada = StubServer.api.accounts.getValue("ada@example.com")
        // Read before Apply, so the drop checked below is the charge of this one rewrite.
        val before = ada.microcredits
        click(a, a.getString(R.string.design_apply))
        settle(10_000) { a.getString(R.string.design_copy) in texts(a) }
        assertEquals(before - 10_000L, ada.microcredits)
        assertTrue(device.fields(a).toString(), "Hello world." in device.fields(a))
        // The original, spaces and all, stays on screen beside the rewritten field.
        assertTrue(texts(a).toString(), "hello   world" in texts(a))
        // Exactly one rewrite request reached the server.
        assertEquals(1, StubServer.log.count { it == "POST voice-server.example/v1/rewrites" })
        // The server keeps the raw input, not the rewritten text.
        assertEquals("hello   world", StubServer.api.results.values.single().getString("transcript"))
        // Edit again shows the form under the page's own title.
        click(a, a.getString(R.string.design_again)); settle(300)
        assertTrue(texts(a).toString(), a.getString(R.string.design_writing) in texts(a) && a.getString(R.string.design_result) !in texts(a))
    }
}

internal class WritingRefusalTest : WritingCase() {
    /** Blank text cannot be applied; a rewrite the server refuses shows its message and no result. */
    @Test fun refusedRewriteShowsItsMessage() {
        // The account starts with zero microcredits, so the server refuses the rewrite.
        val a = RobolectricHost.startHome { it.microcredits = 0 }
        click(a, a.getString(R.string.design_writing_page)); settle(500)
        device.type(a, "   "); settle(300)
        // runCatching keeps the expected failure of the click from ending the test; only the
        // failure itself is checked.
        assertTrue(runCatching { click(a, a.getString(R.string.design_apply)) }.isFailure)
        device.type(a, "hello"); settle(300)
        click(a, a.getString(R.string.design_apply))
        settle(10_000) { a.getString(R.string.credits_insufficient) in texts(a) }
        assertTrue(texts(a).toString(), a.getString(R.string.credits_insufficient) in texts(a))
        // No copy control means no result was shown.
        assertFalse(a.getString(R.string.design_copy) in texts(a))
        // The refused rewrite left no result on the server.
        assertTrue(StubServer.api.results.isEmpty())
    }
}
