/*
 * UI tests for the Compose ad components EloKeyboardBannerAd and EloRenderedAdView, run under
 * Robolectric with a local ad server and optional Bidder adapters. The tests hold the Compose main
 * clock and pump its scheduler and the main looper through until, frameThen and awaitResults while
 * real network requests finish. They then check rendered text, released ad ids, tracking
 * diagnostics and the pings the server received. A shared gate lets a gated Bidder hold chosen
 * bids until the test completes it.
 */
package ad.elo.androidsdk.ui

import ad.elo.androidsdk.*
import ad.elo.androidsdk.ChatMessage.Role.User
import ad.elo.androidsdk.diagnostics.EloTrackingDiagnosticsEntry.Event.*
import ad.elo.androidsdk.diagnostics.EloTrackingDiagnosticsEntry.Outcome.*
import ad.elo.androidsdk.mediation.*
import ad.elo.androidsdk.mediation.tracking.*
import ad.elo.standin.StandInAdServer
import android.content.Context
import android.os.Looper
import android.view.View
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.*
import androidx.compose.ui.platform.*
import androidx.compose.ui.semantics.*
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.v2.createComposeRule
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ComposeUiTest {
    @get:Rule val rule = createComposeRule()
    private val server = StandInAdServer()
    private val app = RuntimeEnvironment.getApplication()
    private val convo = listOf(ChatMessage(User, "I need running shoes"), ChatMessage(ChatMessage.Role.Assistant, "Here are some options"))
    private val released = CopyOnWriteArrayList<String>()
    private val gate = CompletableDeferred<Unit>()
    private val results = CopyOnWriteArrayList<AdResult>()
    /**
     * Content description of the loading placeholder.
     */
    private val loading = "Loading sponsored content"

    /**
     * The ad id is the network id plus the first message's content, so bidder "t" with message "a"
     * makes "ta", titled "T-ta". With no messages it makes no bid. A gated bidder waits on the
     * gate only when that id ends in a or c.
     */
    private inner class Bidder(val id: String, val eCpm: Double, val gated: Boolean = false) : AdNetworkAdapter {
        override val networkId = id
        override suspend fun start(context: Context, consent: AdConsent) {}
        override suspend fun bid(request: AdBidRequest): AdBid? {
            val k = id + (request.messages.firstOrNull()?.content ?: return null)
            if (gated && k.last() in "ac") gate.await()
            return AdBid(EloAd(k, "T-$k", null, null, "u", UrlPingTracker("", "") {}, onRelease = { released += k }), eCpm, id)
        }
    }

    private fun configure(url: String = server.baseUrl, vararg adapters: AdNetworkAdapter) =
        Elo.configure(app, EloConfiguration(EloNetworkConfiguration("pub-123456", "unit-123456"), adapters = adapters.toList(), baseUrl = url))

    private fun msgs(k: String) = listOf(ChatMessage(User, k))

    // Virtual time stands still (autoAdvance off) while real I/O is pending, so auction timeouts cannot expire.
    private fun until(cond: () -> Boolean) {
        // The loop gives up after 5 s of wall time; check throws IllegalStateException once the
        // deadline passes.
        val end = System.currentTimeMillis() + 5000
        while (!cond()) {
            check(System.currentTimeMillis() < end)
            // Runs the tasks already due on the Compose clock without moving virtual time.
            rule.mainClock.scheduler.runCurrent()
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private fun frameThen(cond: () -> Boolean) {
        rule.mainClock.autoAdvance = false
        // One frame is enough to start composition and its effects before polling.
        rule.mainClock.advanceTimeByFrame()
        until(cond)
    }

    private fun awaitResults(n: Int) {
        frameThen { results.size >= n }
        // Clock auto-advance is turned back on only after the results arrive, so the UI can settle
        // at waitForIdle.
        rule.mainClock.autoAdvance = true
        rule.waitForIdle()
    }

    private fun text(t: String) = rule.onNodeWithText(t, substring = true)

    /**
     * Entries are sorted by event, so comparisons do not depend on the order they were recorded
     * in.
     */
    private fun events() = Elo.diagnosticsSnapshot().trackingEntries.map { it.event to it.outcome }.sortedBy { it.first }

    @Before fun warmUp() = ColdStart.warmUp()

    @After fun tearDown() { Elo.shutdown(); server.close() }

    @Test fun keyboardBannerShowsTracksOnceAndOpensClick() {
        configure()
        val opened = mutableListOf<String>()
        val listener = object : EloAdListener {
            val clicks = mutableListOf<String>()
            override fun onAdDidLoad(ad: EloAd) {}
            override fun onAdDidFail(error: EloError) {}
            override fun onAdDidTrackImpression(ad: EloAd) {}
            override fun onAdDidReceiveClick(ad: EloAd) { clicks += ad.id }
        }
        Elo.setListener(listener)
        var tick by mutableStateOf(0)
        rule.mainClock.autoAdvance = false
        rule.setContent {
            // The UriHandler records URIs instead of opening them.
            CompositionLocalProvider(LocalUriHandler provides object : UriHandler { override fun openUri(uri: String) { opened += uri } }) {
                // Reading tick subscribes to it, so tick++ forces a recomposition. The test checks
                // that this neither reloads the ad nor tracks it again.
                if (tick >= 0) EloKeyboardBannerAd(messages = convo) { results += it }
            }
        }
        awaitResults(1)
        val ad = (results[0] as AdResult.Loaded).ad
        rule.onNodeWithText("Sponsored").assertExists()
        text(ad.title).assertExists()
        text(ad.description!!).assertExists()
        tick++
        rule.waitForIdle()
        // Finds the clickable node by the label of its OnClick action.
        rule.onNode(SemanticsMatcher("click") { it.config.getOrNull(SemanticsActions.OnClick)?.label == "Open sponsored link" }).performClick()
        // The click is logged as Unobservable and sends no ping; the link goes out through the
        // UriHandler.
        until { events() == listOf(RENDER to Delivered, IMPRESSION to Delivered, CLICK to Unobservable) }
        // The recomposition did not send a second ad request.
        assertEquals(1, server.adRequests().size)
        assertEquals(setOf("render/${ad.id}", "impression/${ad.id}"), server.pings().map { it.path.removePrefix("/v1/events/") }.toSet())
        assertEquals(listOf(ad.clickUrl), opened)
        assertEquals(listOf(ad.id), listener.clicks)
    }

    @Test fun keyboardBannerPlaceholderNoFillAndReleaseOnLeave() {
        // Message "a" makes id "ta", which ends in a, so the only bid waits on the gate.
        configure(adapters = arrayOf(Bidder("t", 5.0, gated = true)))
        var messages by mutableStateOf(msgs("a"))
        var shown by mutableStateOf(true)
        rule.mainClock.autoAdvance = false
        rule.setContent { if (shown) EloKeyboardBannerAd(messages, showLoadingPlaceholder = true) { results += it } }
        rule.mainClock.advanceTimeByFrame()
        // The placeholder shows while the gated bid holds the load.
        rule.onNodeWithContentDescription(loading).assertExists()
        gate.complete(Unit)
        awaitResults(1)
        text("T-ta").assertExists()
        rule.onNodeWithContentDescription(loading).assertDoesNotExist()
        assertEquals(listOf<String>(), released)
        // Removing the banner from the composition releases the ad it was showing.
        shown = false
        rule.waitForIdle()
        assertEquals(listOf("ta"), released)
        // With no messages the bidder returns null and the server builds no ad, so the result is
        // NoFill and neither the placeholder nor the label appears.
        messages = emptyList()
        shown = true
        awaitResults(2)
        assertTrue(results[1] is AdResult.NoFill)
        rule.onNodeWithContentDescription(loading).assertDoesNotExist()
        rule.onNodeWithText("Sponsored").assertDoesNotExist()
    }

    @Test fun ownedResultReleasesOvertakenAndReplacedAds() {
        // "g" outbids "f" but waits for messages "a" and "c"; for "b" it answers at once.
        configure(adapters = arrayOf(Bidder("f", 5.0), Bidder("g", 6.0, gated = true)))
        var messages by mutableStateOf(msgs("a"))
        rule.mainClock.autoAdvance = false
        rule.setContent { EloKeyboardBannerAd(messages) { results += it } }
        frameThen { server.adRequests().size == 1 }
        // Without showLoadingPlaceholder nothing is drawn while loading.
        rule.onNodeWithContentDescription(loading).assertDoesNotExist()
        // The change to "b" overtakes the "a" auction, which is still waiting on "g".
        messages = msgs("b")
        awaitResults(1)
        messages = msgs("c")
        frameThen { server.adRequests().size == 3 }
        text("T-gb").assertExists()
        // Only "fb", the loser of the "b" auction, has been released so far.
        assertEquals(setOf("fb"), released.toSet())
        gate.complete(Unit)
        awaitResults(2)
        text("T-gc").assertExists()
        until { released.size == 5 }
        // fa and ga come from the overtaken "a" auction, fb and fc lost their auctions, and gb was
        // replaced by gc. gc is still shown, so it is not released.
        assertEquals(setOf("fa", "ga", "fb", "gb", "fc"), released.toSet())
    }

    @Test fun renderedAdViewMakesUpdatesTracksOnceAndReleases() {
        configure()
        val ad = (runBlocking { Elo.loadAd(convo) } as AdResult.Loaded).ad
        val calls = CopyOnWriteArrayList<String>()
        val configurable = object : ConfigurableAdRenderer {
            override fun makeView(context: Context) = View(context).also { calls += "c-make" }
            // Both overloads record the options label, so the log shows which overload the view
            // used.
            override fun makeView(context: Context, options: AdRenderOptions) = View(context).also { calls += "c-make ${options.sponsoredLabel}" }
            override fun update(view: View, options: AdRenderOptions) { calls += "c-update ${options.sponsoredLabel}" }
            override fun update(view: View) { calls += "c-update" }
            override fun release(view: View) { calls += "c-release" }
        }
        val plain = object : AdRenderer {
            override fun makeView(context: Context) = View(context).also { calls += "p-make" }
            override fun update(view: View) { calls += "p-update" }
            override fun release(view: View) { calls += "p-release" }
        }
        var shown by mutableStateOf(true)
        rule.setContent {
            CompositionLocalProvider(LocalContext provides app) {
                // Only the configurable renderer receives options, so it should use its options
                // overloads while the plain renderer uses the plain ones.
                if (shown) Column { EloRenderedAdView(ad, configurable, renderOptions = AdRenderOptions("Ad")); EloRenderedAdView(ad, plain) }
            }
        }
        // Each view is made once and then updated once, in composition order.
        val once = listOf("c-make Ad", "p-make", "c-update Ad", "p-update")
        assertEquals(once, calls)
        calls.clear()
        shown = false
        rule.waitForIdle()
        // Leaving releases both views; the order is not checked.
        assertEquals(setOf("c-release", "p-release"), calls.toSet())
        calls.clear()
        shown = true
        rule.waitForIdle()
        // Showing the views again makes fresh ones.
        assertEquals(once, calls)
        // Across two renderers and two compositions, render and impression are each logged once
        // for the ad.
        until { events() == listOf(RENDER to Delivered, IMPRESSION to Delivered) }
        assertEquals(setOf("render/${ad.id}", "impression/${ad.id}"), server.pings().map { it.path.removePrefix("/v1/events/") }.toSet())
    }
}
