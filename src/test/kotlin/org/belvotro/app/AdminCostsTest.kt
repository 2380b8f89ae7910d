package org.belvotro.app

import org.belvotro.app.AdminUi.tap
import org.belvotro.app.AdminUi.type
import org.belvotro.app.stubs.RobolectricHost
import org.belvotro.app.stubs.RobolectricHost.bounds
import org.belvotro.app.stubs.RobolectricHost.settle
import org.belvotro.app.stubs.RobolectricHost.texts
import org.belvotro.app.stubs.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Usage and costs (Settings › Advanced features): the dashboard shows the period's costs, and a provider price edit is saved and applies to later requests. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AdminCostsTest {
    @After fun stop() = StubServer.stop()

    @Test fun costsAndPricesShowAndAPriceEditIsSaved() {
        StubServer.start()
        StubServer.api.issueToken("bob@example.com")
        StubServer.api.charge(StubServer.api.accounts.getValue("bob@example.com"), 100_000L, "dictation", "whisper", "req-bob-1")
        // A model the catalog does not know has no provider or name: its rows fall back, never "null".
        StubServer.api.charge(StubServer.api.accounts.getValue("bob@example.com"), 50_000L, "dictation", "retired-stt", "req-bob-2")
        val activity = AdminUi.open(R.string.insights_title)
        settle { activity.adminCosts.state.value.dashboard != null }
        assertTrue(texts(activity).toString(), activity.getString(R.string.insights_unknown_value) in texts(activity) && "retired-stt" in texts(activity))
        assertFalse(texts(activity).toString(), "null" in texts(activity))
        // On a phone each tab chip keeps its label on one line.
        assertEquals(bounds(activity, activity.getString(R.string.insights_overview)).height, bounds(activity, activity.getString(R.string.insights_requests)).height, 0.5f)
        // The model ranking: 2 s of audio at $0.006 a minute and 1400 KRW a dollar.
        tap(activity, activity.getString(R.string.insights_models))
        assertTrue(texts(activity).toString(), "Whisper Turbo" in texts(activity) && texts(activity).any { "0.28원" in it })
        tap(activity, activity.getString(R.string.insights_users))
        assertTrue(texts(activity).toString(), "bob@example.com" in texts(activity))
        tap(activity, activity.getString(R.string.insights_prices))
        settle { activity.adminCosts.state.value.prices != null }
        tap(activity, "가격 검토")
        type(activity, "음성 USD/분", "0.012")
        tap(activity, "가격 적용")
        type(activity, "1 USD = KRW", "0")
        tap(activity, "변경 검토")
        tap(activity, "동의하고 저장")
        assertTrue(texts(activity).toString(), "유효한 원/달러 환율을 입력해 주세요." in texts(activity))
        type(activity, "1 USD = KRW", "1400")
        tap(activity, "동의하고 저장")
        settle { activity.adminCosts.state.value.saved }
        assertEquals(2, StubServer.api.admin.priceRevision)
        assertEquals(0.012, StubServer.api.admin.prices.getJSONObject("whisper").getDouble("audio_usd_per_minute"), 1e-9)
        assertTrue("새 가격 버전을 저장했어요." in texts(activity) && "유효한 원/달러 환율을 입력해 주세요." !in texts(activity))
        // The saved price applies to later requests: the earlier dictation keeps 0.28원, a later one costs 0.56원.
        StubServer.api.charge(StubServer.api.accounts.getValue("bob@example.com"), 100_000L, "dictation", "whisper", "req-bob-3")
        activity.onBackPressedDispatcher.onBackPressed(); settle(300)
        tap(activity, activity.getString(R.string.insights_apply))
        settle { !activity.adminCosts.state.value.loading }
        tap(activity, activity.getString(R.string.insights_models))
        assertTrue(texts(activity).toString(), texts(activity).any { "0.84원" in it })
        // The Requests tab lists the current requests each time the page is opened, as the overview counts them.
        tap(activity, activity.getString(R.string.insights_requests))
        settle { activity.adminCosts.state.value.requests != null }
        assertTrue(texts(activity).toString(), texts(activity).any { it.startsWith("요청 3 ") })
        activity.onBackPressedDispatcher.onBackPressed(); settle(300)
        StubServer.api.charge(StubServer.api.accounts.getValue("bob@example.com"), 100_000L, "dictation", "whisper", "req-bob-4")
        tap(activity, activity.getString(R.string.ui_advanced_features))
        tap(activity, activity.getString(R.string.insights_title))
        settle { activity.adminCosts.state.value.dashboard != null }
        tap(activity, activity.getString(R.string.insights_requests))
        settle { activity.adminCosts.state.value.requests != null }
        assertTrue(texts(activity).toString(), texts(activity).any { it.startsWith("요청 4 ") })
        // Prices opened on a later visit no longer say they were just saved.
        tap(activity, activity.getString(R.string.insights_prices))
        settle { activity.adminCosts.state.value.run { prices != null && !loading } }
        assertFalse(texts(activity).toString(), "새 가격 버전을 저장했어요." in texts(activity))
    }
}
