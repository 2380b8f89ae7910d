/*
 * One test clicks export and checks the document-creation intent: its action, its ndjson type and
 * its suggested title. It then answers the intent with a temporary file. Once the success message
 * shows, the file's first record must be the account, carrying the stub user's email.
 */
package org.belvotro.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import java.io.File
import org.belvotro.app.AccountScreens.openAccountPage
import org.belvotro.app.AccountScreens.type
import org.belvotro.app.stubs.RobolectricHost.click
import org.belvotro.app.stubs.RobolectricHost.settle
import org.belvotro.app.stubs.RobolectricHost.texts
import org.belvotro.app.stubs.StubServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Export asks for a .ndjson document and streams the server's account export into it. */
@RunWith(RobolectricTestRunner::class)
class AccountExportTest {
    @After fun stop() = StubServer.stop()

    @Test fun exportWritesTheAccountAsNdjson() {
        val activity = openAccountPage()
        click(activity, activity.getString(R.string.ui_export_my_account_and_history_b847))
        settle(500)
        // Captures the document picker the export started, so the test can answer it.
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.action)
        assertEquals("application/x-ndjson", picker.intent.type)
        assertEquals("belvotro-account.ndjson", picker.intent.getStringExtra(Intent.EXTRA_TITLE))
        val file = File.createTempFile("export", ".ndjson")
        // Replies as if the user chose the temporary file as the export location.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        settle { activity.getString(R.string.ui_exported_your_account_and_usage_history_e21a) in texts(activity) }
        // Blank lines are skipped and each remaining line is parsed as one JSON object; the first
        // must be the account record.
        val lines = file.readLines().filter { it.isNotBlank() }.map(::JSONObject)
        assertEquals("account", lines.first().getString("type"))
        assertEquals("ada@example.com", lines.first().getJSONObject("account").getString("email"))
    }
}
