/*
 * Tests mediation: full auctions through Elo with fake adapters next to the first-party "elo"
 * bidder served by a local ad server, plus direct checks of ParallelAuctionMediator's selectWinner
 * and classifyNoFill, loser release, timeouts, debug recording and AdapterStartupCoordinator. Fake
 * adapters run the lambdas they are given for start and bid. Ads made by the bid helper append
 * their id to the shared released list when released, so the tests can read which ads the mediator
 * let go and in what order.
 */
package ad.elo.androidsdk.mediation

import ad.elo.androidsdk.AdResult
import ad.elo.androidsdk.ChatMessage
import ad.elo.androidsdk.ColdStart
import ad.elo.androidsdk.Elo
import ad.elo.androidsdk.EloAd
import ad.elo.androidsdk.EloConfiguration
import ad.elo.androidsdk.EloNetworkConfiguration
import ad.elo.androidsdk.NoFillReason.AuctionTimeout
import ad.elo.androidsdk.NoFillReason.NetworkError
import ad.elo.androidsdk.NoFillReason.NoBids
import ad.elo.androidsdk.mediation.ParallelAuctionMediator.BidOutcome
import ad.elo.androidsdk.mediation.ParallelAuctionMediator.Companion.classifyNoFill
import ad.elo.androidsdk.mediation.ParallelAuctionMediator.Companion.selectWinner
import ad.elo.androidsdk.mediation.debug.EloAdapterAuctionOutcome.Bid
import ad.elo.androidsdk.mediation.debug.EloAdapterAuctionOutcome.Failed
import ad.elo.androidsdk.mediation.debug.EloAdapterAuctionOutcome.TimedOut
import ad.elo.androidsdk.mediation.debug.EloAuctionDebugOutcome
import ad.elo.androidsdk.mediation.debug.EloMediationDebugSnapshot
import ad.elo.androidsdk.mediation.debug.EloMediationDebugSnapshot.Adapter
import ad.elo.androidsdk.mediation.debug.EloMediationDebugSnapshot.Startup
import ad.elo.androidsdk.mediation.debug.MediationDebugEvent
import ad.elo.androidsdk.mediation.debug.MediationDebugRecorder
import ad.elo.androidsdk.mediation.tracking.UrlPingTracker
import ad.elo.standin.StandInAdServer
import android.content.Context
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MediationTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = StandInAdServer()
    private val msgs = listOf(ChatMessage(ChatMessage.Role.User, "hi"))
    private val consent = AdConsent(false, false, null, null, null, null, null)
    /**
     * The fifth argument is timeoutMs; one test copies the request with a different value.
     */
    private val req = AdBidRequest(msgs, emptyList(), "u", consent, 3000, null)
    /**
     * Order matters: one test drops the first two entries before comparing.
     */
    private val released = mutableListOf<String>()

    private class Fake(
        override val networkId: String,
        val onStart: suspend () -> Unit = {},
        val onBid: suspend () -> AdBid?,
    ) : AdNetworkAdapter {
        override suspend fun start(context: Context, consent: AdConsent) = onStart()
        override suspend fun bid(request: AdBidRequest) = onBid()
    }

    /**
     * The ad id defaults to the network id, and releasing the ad records that id.
     */
    private fun bid(net: String, eCpm: Double, id: String = net) =
        AdBid(EloAd(id, "t", null, null, "c", UrlPingTracker("r", "i") {}, onRelease = { released += id }), eCpm, net)

    private fun configure(baseUrl: String, vararg adapters: AdNetworkAdapter) = Elo.configure(
        app,
        EloConfiguration(EloNetworkConfiguration("pub", "unit"), adapters = adapters.toList(), baseUrl = baseUrl),
    )

    @Before
    fun warmUp() = ColdStart.warmUp()

    @After
    fun tearDown() {
        Elo.shutdown()
        server.close()
    }

    @Test
    fun higherBidBeatsFirstPartyAndSnapshotShowsAuction() = runBlocking {
        // "bad" throws a plain error, which is recorded as an underlying failure rather than a
        // network one.
        configure(server.baseUrl, Fake("high") { bid("high", 2.0) }, Fake("bad") { error("boom") })
        val r = Elo.loadAd(msgs) as AdResult.Loaded
        // "high" wins with 2.0 against the 1.25 eCPM that the local server answers for elo.
        assertEquals(listOf("high", "high", 2.0), listOf(r.networkId, r.ad.id, r.eCpm))
        // Only the first-party elo bidder calls the server, and it does so exactly once.
        assertEquals(1, server.adRequests().size)
        val s = Elo.mediationDebugSnapshot()
        // The elo bidder is listed first, then the configured adapters in the order given.
        assertEquals(listOf("elo", "high", "bad"), s.adapterIds)
        assertEquals(3000L, s.auctionTimeoutMillis)
        val a = s.lastAuction!!
        assertEquals(EloAuctionDebugOutcome.Loaded to "high", a.outcome to a.winnerNetworkId)
        assertEquals(
            mapOf("elo" to Bid(1.25), "high" to Bid(2.0), "bad" to Failed("underlying")),
            a.adapters.associate { it.networkId to it.outcome },
        )
        // Only ads from the bid helper record a release, so the empty list shows that the winning
        // "high" ad was not released.
        assertEquals(emptyList<String>(), released)
    }

    @Test
    fun everyAdapterFailingOnNetworkGivesNetworkError() = runBlocking {
        // The server is closed right after its URL is read, so elo's request reaches nothing and
        // fails at the network level.
        val dead = StandInAdServer().run { baseUrl.also { close() } }
        configure(dead, Fake("net") { throw AdAdapterError.Network("down") })
        // When every adapter fails with a network error, the no-fill reason becomes NetworkError.
        assertEquals(AdResult.NoFill(NetworkError), Elo.loadAd(msgs))
        assertEquals(Failed("network"), Elo.mediationDebugSnapshot().lastAuction!!.adapters.first { it.networkId == "elo" }.outcome)
    }

    @Test
    fun selectWinnerRules() {
        val elo = bid("elo", 1.0)
        val net = bid("net", 1.0)
        // On equal eCPM the non-elo bid wins, whichever comes first in the list.
        assertSame(net, selectWinner(listOf(elo, net)))
        assertSame(net, selectWinner(listOf(net, elo)))
        val zero = bid("z", 0.0)
        // NaN, infinite and negative bids are discarded, while a bid of exactly 0.0 still counts.
        val odd = listOf(bid("n", Double.NaN), bid("i", Double.POSITIVE_INFINITY), bid("m", -1.0))
        assertSame(zero, selectWinner(odd + zero))
        assertSame(net, selectWinner(odd + zero + net))
        // No valid bid gives null.
        assertNull(selectWinner(odd))
    }

    @Test
    fun classifyNoFillRules() {
        val net = BidOutcome.Failed(AdAdapterError.Network("x"))
        val other = BidOutcome.Failed(AdAdapterError.Underlying("y"))
        // A single TimedOut makes the reason AuctionTimeout, even next to a network failure and a
        // missing bid.
        assertEquals(AuctionTimeout, classifyNoFill(listOf(net, BidOutcome.TimedOut, BidOutcome.NoBid)))
        assertEquals(NetworkError, classifyNoFill(listOf(net, other)))
        // A NoBid among network failures gives NoBids, and so does a non-network failure alone.
        assertEquals(NoBids, classifyNoFill(listOf(net, BidOutcome.NoBid)))
        assertEquals(NoBids, classifyNoFill(listOf(other)))
    }

    @Test
    fun losersReleasedAndHangingAdapterTimesOut() = runBlocking {
        val winner = bid("b", 2.0)
        // The mediator is built directly with a 1000 ms auction timeout, bypassing Elo.configure.
        val m = ParallelAuctionMediator(
            listOf(Fake("a") { bid("a", 1.0) }, Fake("b") { winner }, Fake("c") { bid("c", Double.NaN) }),
            1000, app, consent,
        )
        assertSame(winner.ad, (m.loadAd(req) as AdResult.Loaded).ad)
        // Both losers are released, including "c", whose NaN bid is invalid.
        assertEquals(setOf("a", "c"), released.toSet())
        // The first run limits the auction, the second limits the request; either limit alone ends
        // the wait before the 2000 ms delay finishes.
        for ((auctionMs, requestMs) in listOf(50L to 3000L, 60_000L to 50L)) {
            val rec = MediationDebugRecorder()
            // "d" bids -1.0, which is invalid, so the hanging "s" decides the outcome.
            val hanging = listOf(Fake("s") { delay(2000); bid("s", 1.0) }, Fake("d") { bid("d", -1.0) })
            val r = ParallelAuctionMediator(hanging, auctionMs, app, consent, onDebugEvent = rec::record)
                .loadAd(req.copy(timeoutMs = requestMs))
            assertEquals(AdResult.NoFill(AuctionTimeout), r)
            assertEquals(TimedOut, rec.currentSnapshot().lastAuction!!.adapters.first { it.networkId == "s" }.outcome)
        }
        // drop(2) skips "a" and "c"; the invalid "d" bid is released once in each run.
        assertEquals(listOf("d", "d"), released.drop(2))
    }

    @Test
    fun failedStartRecordedThenStartedOnceAcrossAuctions() = runBlocking {
        var starts = 0
        val rec = MediationDebugRecorder()
        // The start fails only on its first call.
        val a = Fake("a", onStart = { if (++starts == 1) error("x") }) { null }
        // The clock always returns 7, so the time recorded for the adapter comes out as 0.
        val m = ParallelAuctionMediator(listOf(a), 1000, app, consent, now = { 7 }, onDebugEvent = rec::record)
        // A failed start yields no bid; it appears both as the startup state and as the auction
        // outcome.
        assertEquals(AdResult.NoFill(NoBids), m.loadAd(req))
        assertEquals(
            Adapter("a", Startup.Failed("underlying"), Failed("underlying"), 0),
            rec.currentSnapshot().lastAuction!!.adapters.single(),
        )
        repeat(2) { m.loadAd(req) }
        // The failed start is retried once in the next auction, and the successful start is not
        // repeated after that.
        assertEquals(2, starts)
        // Reset returns the recorder to an empty default snapshot.
        rec.record(MediationDebugEvent.Reset)
        assertEquals(EloMediationDebugSnapshot(), rec.currentSnapshot())
    }

    @Test
    fun racingStartersShareOneStartAndRetryAfterFailure() = runBlocking {
        var starts = 0
        // The gate holds every start open, so all three callers overlap.
        val gate = CompletableDeferred<Unit>()
        val a = Fake("a", onStart = { starts++; gate.await(); if (starts == 1) error("x") }) { null }
        val c = AdapterStartupCoordinator()
        val racers = List(3) { async { runCatching { c.start(a, app, consent) } } }
        // yield lets each racer reach the coordinator before the gate opens.
        yield()
        gate.complete(Unit)
        // Only the first caller sees the failure. The other two share one retried start, so starts
        // ends at 2.
        assertEquals(listOf(true, false, false), racers.awaitAll().map { it.isFailure })
        assertEquals(2, starts)
    }
}
