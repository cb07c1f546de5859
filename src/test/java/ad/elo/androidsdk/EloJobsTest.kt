/*
 * Robolectric tests of the Elo entry points and of EloState. They cover configuration diagnostics
 * and validator messages, loads from a StandInAdServer, preloading and its cache, session
 * disabling, shutdown and ad release. TestAdapter uses the last message as the ad id, so each test
 * can trace which request produced which bid and which ad was released. The HTTP stack is warmed
 * once per JVM, and teardown shuts Elo down so configuration does not carry between tests.
 */
package ad.elo.androidsdk

import ad.elo.androidsdk.AdResult.Loaded
import ad.elo.androidsdk.diagnostics.EloDiagnosticsEntry.Outcome
import ad.elo.androidsdk.diagnostics.EloDiagnosticsSnapshot
import ad.elo.androidsdk.internal.ConfigurationValidator
import ad.elo.androidsdk.internal.EloState
import ad.elo.androidsdk.mediation.AdBid
import ad.elo.androidsdk.mediation.AdBidRequest
import ad.elo.androidsdk.mediation.AdConsent
import ad.elo.androidsdk.mediation.AdNetworkAdapter
import ad.elo.androidsdk.mediation.tracking.UrlPingTracker
import ad.elo.standin.StandInAdServer
import android.content.Context
import android.os.Looper
import android.util.Log
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * Bids 5.0 on every request. The ad's id and title are the last message's text, and onRelease
 * appends that id to released. A "slow" message waits on gate when one is given, which lets a test
 * hold that bid in flight.
 */
private class TestAdapter(override val networkId: String = "t", private val gate: CompletableDeferred<Unit>? = null) : AdNetworkAdapter {
    val released = CopyOnWriteArrayList<String>()
    val bids = CopyOnWriteArrayList<String>()
    override suspend fun start(context: Context, consent: AdConsent) {}
    override suspend fun bid(request: AdBidRequest): AdBid {
        val id = request.messages.last().content
        if (id == "slow") gate?.await()
        bids += id
        return AdBid(EloAd(id, id, null, null, "", UrlPingTracker("", "") {}, onRelease = { released += id }), 5.0, networkId)
    }
}

private fun msgs(vararg s: String) = s.map { ChatMessage(ChatMessage.Role.User, it) }

@RunWith(RobolectricTestRunner::class)
class EloJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = StandInAdServer()
    private val m = msgs("hi")
    private val events = CopyOnWriteArrayList<String>()
    private val listener = object : EloAdListener {
        // Records whether the callback ran on the main looper, to check which thread delivers
        // listener calls.
        override fun onAdDidLoad(ad: EloAd) { events += "${ad.title} ${Looper.myLooper() == Looper.getMainLooper()}" }
        override fun onAdDidFail(error: EloError) { events += "fail" }
        override fun onAdDidTrackImpression(ad: EloAd) { events += "impression ${ad.title}" }
        override fun onAdDidReceiveClick(ad: EloAd) {}
    }

    @Before fun warmUp() = ColdStart.warmUp()

    @After fun tearDown() { Elo.shutdown(); server.close() }

    private fun cfg(vararg adapters: AdNetworkAdapter, url: String = server.baseUrl) =
        EloConfiguration(EloNetworkConfiguration("pub-123", "unit-1"), adapters = adapters.toList(), baseUrl = url)
    private fun load(messages: List<ChatMessage> = m) = runBlocking { Elo.loadAd(messages) }
    /**
     * Builds an EloState apart from the Elo singleton, with an injectable clock so expiry can be
     * tested without waiting.
     */
    private fun state(a: TestAdapter, now: () -> Long = System::currentTimeMillis) = EloState(now = now).apply { configure(app, cfg(a)) }

    @Test fun configureReportsStatusAndLogsIssuesAsOneWarning() {
        Elo.configure(app, "pub-123", "unit-1")
        with(Elo.diagnosticsSnapshot()) {
            assertEquals(listOf(true, "pub-123", "unit-1", 1, "ok"), listOf(isConfigured, publisherIdPreview, adUnitIdPreview, adapterCount, integrationStatus.label()))
        }
        Elo.configure(app, " ", "")
        // The blank ids must produce a single warning that lists both issues, not one log line per
        // issue.
        val warns = ShadowLog.getLogsForTag("Elo").filter { it.type == Log.WARN }
        assertEquals(1, warns.size)
        assertTrue(warns[0].msg, warns[0].msg.endsWith("2 issue(s):\n  - publisherId is blank\n  - adUnitId is blank"))
        assertEquals("2 error(s)", Elo.diagnosticsSnapshot().integrationStatus.label())
        @Suppress("DEPRECATION") Elo.initialize(app, "p", "u")
        assertEquals("ok" to "p", Elo.diagnosticsSnapshot().let { it.integrationStatus.label() to it.publisherIdPreview })
        Elo.configure(app, cfg(TestAdapter()))
        // With no adapters listed the count was 1, so adding one TestAdapter makes 2.
        assertEquals(2, Elo.diagnosticsSnapshot().adapterCount)
    }

    @Test fun loadAdReturnsServerAdAndNotifiesOnMainThread() {
        // Before configure, a load yields NotConfigured.
        assertEquals(AdResult.NoFill(NoFillReason.NotConfigured), load())
        Elo.configure(app, cfg())
        Elo.setListener(listener)
        // Loads on the IO dispatcher, then idles the main looper so the posted onAdDidLoad runs;
        // the recorded event must show true.
        val r = runBlocking(Dispatchers.IO) { Elo.loadAd(m) } as Loaded
        assertEquals(listOf("Sponsored pick for \"hi\"", "elo", 1.25), listOf(r.ad.title, r.networkId, r.eCpm))
        shadowOf(Looper.getMainLooper()).idle()
        Elo.trackImpression(r.ad)
        assertEquals(listOf("${r.ad.title} true", "impression ${r.ad.title}"), events)
        MockWebServer().use { bad ->
            bad.enqueue(MockResponse().setResponseCode(500))
            Elo.configure(app, cfg(url = bad.url("/v1/").toString()))
            // A 500 from the server maps to NetworkError, and diagnostics hold exactly one entry,
            // this failure.
            assertEquals(AdResult.NoFill(NoFillReason.NetworkError), load())
            assertEquals(Outcome.NoFill(NoFillReason.NetworkError), Elo.diagnosticsSnapshot().entries.single().outcome)
        }
    }

    @Test fun preloadedAdIsServedOnceWithoutSecondRequest() {
        Elo.configure(app, cfg())
        Elo.preloadAd(m)
        val end = System.currentTimeMillis() + 5_000
        // Polls for up to 5 s until the background preload records a diagnostics entry.
        while (Elo.diagnosticsSnapshot().entries.isEmpty() && System.currentTimeMillis() < end) Thread.sleep(10)
        // A different message misses the preload cache and makes the second request. Loading "hi"
        // then takes the preloaded ad without a request. A third load requests again, because a
        // preload is served only once.
        load(msgs("other"))
        assertEquals(2, server.adRequests().size)
        assertTrue(load() is Loaded)
        assertEquals(2, server.adRequests().size)
        load()
        assertEquals(3, server.adRequests().size)
    }

    @Test fun disableGivesSessionDisabledUntilEnabled() {
        Elo.configure(app, cfg())
        Elo.disable()
        // Disabled loads send no request, so after enable the single load is the only server
        // request.
        assertEquals(AdResult.NoFill(NoFillReason.SessionDisabled), load())
        assertEquals(Outcome.NoFill(NoFillReason.SessionDisabled), Elo.diagnosticsSnapshot().entries.single().outcome)
        Elo.enable()
        assertTrue(load() is Loaded)
        assertEquals(1, server.adRequests().size)
    }

    @Test fun shutdownUnconfiguresAndResetsDiagnostics() {
        Elo.configure(app, cfg())
        load()
        Elo.disable()
        Elo.shutdown()
        assertEquals(AdResult.NoFill(NoFillReason.NotConfigured), load())
        // After shutdown, diagnostics equal a fresh snapshot with isConfigured false, so the
        // earlier load's entry is gone.
        assertEquals(EloDiagnosticsSnapshot(Elo.sdkVersion, false), Elo.diagnosticsSnapshot())
    }

    @Test fun releaseRunsHandlerOnce() {
        var n = 0
        val ad = EloAd("a", "t", null, null, "", UrlPingTracker("", "") {}, onRelease = { n++ })
        ad.releaseResources()
        // Calling release after releaseResources must not run the handler again.
        @Suppress("DEPRECATION") ad.release()
        assertEquals(1, n)
    }

    @Test fun newerPreloadShutdownDiscardAndReleaseOlderPreloads() = runBlocking {
        val gate = CompletableDeferred<Unit>()
        val a = TestAdapter(gate = gate)
        val s = state(a)
        s.preloadAd(msgs("m1"), emptyList(), null)!!.join()
        // The slow preload blocks on gate, so the m2 preload overtakes it. m2 replaces m1 and
        // releases it, and when slow finishes it is outdated and is released too.
        val slow = s.preloadAd(msgs("slow"), emptyList(), null)!!
        s.preloadAd(msgs("m2"), emptyList(), null)!!.join()
        gate.complete(Unit)
        slow.join()
        // The returned handle is not a Deferred, so a preload hands no ad to its caller.
        assertTrue("a preload hands out no ad", slow !is Deferred<*>)
        assertEquals(listOf("m1", "slow"), a.released)
        assertTrue(s.loadAd(msgs("m2"), emptyList(), null) is Loaded)
        // slow's bid comes last because it ran only after gate opened, and loading m2 used the
        // preload without adding a bid.
        assertEquals(listOf("m1", "m2", "slow"), a.bids)
        s.preloadAd(msgs("m3"), emptyList(), null)!!.join()
        s.shutdown()
        assertEquals(listOf("m1", "slow", "m3"), a.released)
    }

    @Test fun preloadExpiresAtFiveMinutes() = runBlocking {
        var t = 0L
        val a = TestAdapter()
        val s = state(a) { t }
        s.preloadAd(m, emptyList(), null)!!.join()
        // 299_999 ms after preloading is still within five minutes, so the cached ad is served and
        // there is no second bid.
        t = 299_999
        assertTrue(s.loadAd(m, emptyList(), null) is Loaded)
        assertEquals(1, a.bids.size)
        s.preloadAd(m, emptyList(), null)!!.join()
        // The second preload was made at 299_999, so 599_999 is exactly 300_000 ms later. The
        // entry has expired and is released instead of served.
        t = 599_999
        s.loadAd(m, emptyList(), null)
        assertEquals(listOf("hi"), a.released)
        s.shutdown()
    }

    @Test fun requestAndCacheKeyUseLast30MessagesContextPositionAndConsent() = runBlocking {
        val a = TestAdapter()
        val s = state(a)
        val long = (0..30).map { ChatMessage(ChatMessage.Role.User, "$it") }
        val ctx = listOf(ContextObject("product", "shoe"))
        val banner = AdDisplayPosition.Banner
        s.preloadAd(long, ctx, banner)!!.join()
        @Suppress("UNCHECKED_CAST")
        val sent = server.adRequests().single().json()["messages"] as List<Map<String, Any?>>
        assertEquals((1..30).map { "$it" }, sent.map { it["content"] })
        val prefs = app.getSharedPreferences("${app.packageName}_preferences", 0)
        // A TCF string changes consent, so the same inputs miss the cache. Dropping the context or
        // the position also misses, which gives four bids in all.
        prefs.edit().putString("IABTCF_TCString", "x").commit()
        s.loadAd(long, ctx, banner)
        prefs.edit().clear().commit()
        s.loadAd(long, emptyList(), banner)
        s.loadAd(long, ctx, null)
        assertEquals(4, a.bids.size)
        // Dropping the first message leaves the same last 30, so with consent cleared again this
        // load hits the preload and adds no bid.
        assertTrue(s.loadAd(long.drop(1), ctx, banner) is Loaded)
        assertEquals(4, a.bids.size)
        s.shutdown()
    }

    @Test fun validatorFlagsBlankIdsPrecisionAndDuplicateNetworkIds() {
        fun issues(pub: String = "p", unit: String = "u", precision: Int? = 2, ids: List<String> = listOf("x")) =
            ConfigurationValidator.validate(
                EloConfiguration(EloNetworkConfiguration(pub, unit), adapters = ids.map { TestAdapter(it) }, geoLocationPrecision = precision),
            ).map { it.message }
        // 0 and 6 are the accepted bounds, and a null precision raises no issue.
        listOf(0, 6, null).forEach { assertEquals(emptyList<String>(), issues(precision = it)) }
        assertEquals(listOf("geoLocationPrecision -1 is outside 0..6 and will be clamped"), issues(precision = -1))
        // An adapter using "elo" is flagged even when listed once, and a duplicated id such as "x"
        // gets a single message.
        assertEquals(
            listOf(
                "publisherId is blank", "adUnitId is blank", "geoLocationPrecision 7 is outside 0..6 and will be clamped",
                "network id \"elo\" is used by more than one adapter", "network id \"x\" is used by more than one adapter",
            ),
            issues(" ", "", 7, listOf("elo", "x", "x")),
        )
    }
}
