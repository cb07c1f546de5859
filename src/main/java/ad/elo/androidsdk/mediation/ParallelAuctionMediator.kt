/*
 * Runs one ad auction by asking every configured adapter for a bid at the same time and then
 * returning either the best ad or a classified no-fill. Each adapter runs in its own child
 * coroutine: it is started through the shared startup coordinator, then asked to bid, all within
 * one timeout. That run always ends as a BidOutcome unless the caller is cancelled. loadAd then
 * picks a winner from the bids, releases the ad of every other bid, and reports progress through
 * onDebugEvent with timestamps from the injected clock.
 */
package ad.elo.androidsdk.mediation

import ad.elo.androidsdk.AdResult
import ad.elo.androidsdk.NoFillReason
import ad.elo.androidsdk.internal.EloLogger
import ad.elo.androidsdk.mediation.debug.EloAdapterAuctionOutcome
import ad.elo.androidsdk.mediation.debug.EloAuctionDebugOutcome
import ad.elo.androidsdk.mediation.debug.MediationDebugEvent

import android.content.Context

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Default mediator: fires every adapter's `bid()` concurrently (each behind its
 * own timeout) and picks the highest valid eCPM bid as the winner.
 *
 * Ads of losing bids are released.
 *
 * @param adapters adapters participating in the auction.
 * @param auctionTimeoutMs overall ceiling per adapter (also clamped by the
 *   request's own `timeoutMs`).
 */
internal class ParallelAuctionMediator(
    private val adapters: List<AdNetworkAdapter>,
    private val auctionTimeoutMs: Long,
    private val context: Context,
    private val consent: AdConsent,
    private val now: () -> Long = { System.currentTimeMillis() },
    private val onDebugEvent: (MediationDebugEvent) -> Unit = {},
) : AdMediator {

    // A single instance lives for the mediator's lifetime, so every auction and every concurrent
    // adapter coroutine start adapters through the same coordinator.
    private val startupCoordinator = AdapterStartupCoordinator()

    override suspend fun loadAd(request: AdBidRequest): AdResult {
        // Returns before AuctionStarted, so an unconfigured mediator emits no debug events.
        if (adapters.isEmpty()) return AdResult.NoFill(NoFillReason.NotConfigured)
        onDebugEvent(MediationDebugEvent.AuctionStarted(now()))

        val outcomes = collectOutcomes(request)
        // Only real bids can win; the full outcome list is kept because classifyNoFill needs the
        // timeouts and failures.
        val bids = outcomes.mapNotNull { (it as? BidOutcome.Bid)?.bid }

        val winner = selectWinner(bids)
        if (winner != null) {
            // Release all losing ads immediately
            releaseBids(bids, except = winner)
            EloLogger.debug(
                "Auction winner: ${winner.networkId} (from ${bids.size} bids)",
            )
            onDebugEvent(
                MediationDebugEvent.AuctionFinished(
                    EloAuctionDebugOutcome.Loaded,
                    winner.networkId,
                    now(),
                ),
            )
            return AdResult.Loaded(winner.ad, winner.eCpm, winner.networkId)
        }

        // No winner — release all bid ads
        releaseBids(bids)
        val reason = classifyNoFill(outcomes)
        onDebugEvent(MediationDebugEvent.AuctionFinished(EloAuctionDebugOutcome.NoFill, null, now()))
        return AdResult.NoFill(reason)
    }

    private fun releaseBids(bids: List<AdBid>, except: AdBid? = null) {
        for (bid in bids) {
            // Identity is compared, not equality, so only the winning object is skipped; a
            // different bid that happens to be equal is still released.
            if (bid === except) continue
            // Each release is isolated, so one throwing ad neither leaves the remaining ads
            // unreleased nor aborts the auction result.
            runCatching { bid.ad.releaseResources() }
                .onFailure { EloLogger.warn("Failed to release losing ${bid.networkId} ad: ${it.message}") }
        }
    }

    // Because runAdapter turns failures into outcomes, children normally all complete; only a
    // rethrown cancellation escapes, and coroutineScope then cancels the siblings. awaitAll keeps
    // results in adapter order.
    private suspend fun collectOutcomes(request: AdBidRequest): List<BidOutcome> = coroutineScope {
        adapters.map { adapter ->
            async { runAdapter(adapter, request) }
        }.awaitAll()
    }

    private suspend fun runAdapter(adapter: AdNetworkAdapter, request: AdBidRequest): BidOutcome {
        val start = now()
        // The stricter limit wins: a request allowing 3000 ms under a 2000 ms auction ceiling
        // gives each adapter 2000 ms, covering startup and bidding together.
        val effectiveTimeoutMs = minOf(request.timeoutMs, auctionTimeoutMs)
        return try {
            val bidResult = withTimeoutOrNull(effectiveTimeoutMs) {
                onDebugEvent(MediationDebugEvent.AdapterStartStarted(adapter.networkId))
                try {
                    startupCoordinator.start(adapter, context, consent)
                    onDebugEvent(MediationDebugEvent.AdapterStartFinished(adapter.networkId))
                } catch (failure: Throwable) {
                    // Cancellation must propagate untouched so withTimeoutOrNull can end the block
                    // when the time runs out.
                    if (failure is CancellationException) throw failure
                    val normalized = normalize(failure)
                    onDebugEvent(MediationDebugEvent.AdapterStartFailed(adapter.networkId, normalized.label))
                    // The already-normalized error reaches the outer catch, where normalize passes
                    // it through unchanged, so the startup failure keeps its label.
                    throw normalized
                }
                // Wrapping in Result keeps an adapter's null (no bid) distinct from the null
                // withTimeoutOrNull returns on timeout.
                Result.success(adapter.bid(request))
            }
            val latency = now() - start
            // Null here can only mean the timeout elapsed, since a finished block always yields a
            // Result.
            if (bidResult == null) {
                onDebugEvent(MediationDebugEvent.AdapterOutcome(adapter.networkId, EloAdapterAuctionOutcome.TimedOut, latency))
                return BidOutcome.TimedOut
            }
            bidResult.fold(
                onSuccess = { bid ->
                    if (bid == null) {
                        onDebugEvent(MediationDebugEvent.AdapterOutcome(adapter.networkId, EloAdapterAuctionOutcome.NoFill, latency))
                        BidOutcome.NoBid
                    } else {
                        onDebugEvent(
                            MediationDebugEvent.AdapterOutcome(
                                adapter.networkId,
                                EloAdapterAuctionOutcome.Bid(bid.eCpm),
                                latency,
                            ),
                        )
                        BidOutcome.Bid(bid)
                    }
                },
                onFailure = { throw it },
            )
        } catch (cause: Throwable) {
            if (cause is CancellationException) {
                // If the auction itself was cancelled, this throws at once, so an outer
                // cancellation is never reported as a timeout.
                currentCoroutineContext().ensureActive()
                // Timeout-based cancellation is an expected business outcome. A regular
                // cancellation from a parent scope must remain cancellation.
                if (cause is TimeoutCancellationException) {
                    onDebugEvent(
                        MediationDebugEvent.AdapterOutcome(
                            adapter.networkId,
                            EloAdapterAuctionOutcome.TimedOut,
                            now() - start,
                        ),
                    )
                    return BidOutcome.TimedOut
                }
                throw cause
            }
            // Any other throwable, whether from startup or bid, becomes a Failed outcome; its
            // latency counts from before startup.
            val adapterError = normalize(cause)
            EloLogger.warn("${adapter.networkId} adapter failed [${adapterError.label}]: ${adapterError.message}")
            onDebugEvent(
                MediationDebugEvent.AdapterOutcome(
                    adapter.networkId,
                    EloAdapterAuctionOutcome.Failed(adapterError.label),
                    now() - start,
                ),
            )
            BidOutcome.Failed(adapterError)
        }
    }

    // Errors without a message fall back to the exception's simple class name, so the label and
    // message are never null.
    private fun normalize(t: Throwable): AdAdapterError = when (t) {
        // Idempotent — already normalized errors pass through unchanged.
        is AdAdapterError -> t
        is TimeoutCancellationException -> AdAdapterError.Timeout
        else -> AdAdapterError.Underlying(t.message ?: t.javaClass.simpleName)
    }

    /**
     * Result of a single adapter's participation in the auction.
     */
    internal sealed class BidOutcome {
        /**
         * Holds a live ad, so the mediator must release it whenever this bid does not win.
         */
        data class Bid(val bid: AdBid) : BidOutcome()
        object NoBid : BidOutcome()
        object TimedOut : BidOutcome()
        data class Failed(val error: AdAdapterError) : BidOutcome()
    }

    companion object {
        /**
         * Used only as a tie-breaker: at equal eCPM, a bid from any other network id sorts ahead
         * of this one.
         */
        const val FIRST_PARTY_NETWORK_ID = "elo"

        /**
         * Winner = highest finite, non-negative eCPM; on ties, a mediated
         * network wins over the first-party backfill.
         */
        internal fun selectWinner(bids: List<AdBid>): AdBid? =
            bids
                .filter { it.eCpm.isFinite() && it.eCpm >= 0.0 }
                .sortedWith(
                    compareByDescending<AdBid> { it.eCpm }
                        .thenByDescending { it.networkId != FIRST_PARTY_NETWORK_ID },
                )
                .firstOrNull()

        /**
         * Classifies why no bid won:
         * - [NoFillReason.AuctionTimeout]  — at least one adapter timed out
         * - [NoFillReason.NetworkError]    — every adapter failed and at least one failure was a network error
         * - [NoFillReason.NoBids]          — otherwise
         */
        internal fun classifyNoFill(outcomes: List<BidOutcome>): NoFillReason {
            // A single timeout outranks every other cause. For example, [TimedOut,
            // Failed(Network)] gives AuctionTimeout.
            val anyTimeout = outcomes.any { it is BidOutcome.TimedOut }
            if (anyTimeout) return NoFillReason.AuctionTimeout
            val allError = outcomes.all { it is BidOutcome.Failed || it is BidOutcome.TimedOut }
            val anyNetworkError = outcomes.any { (it as? BidOutcome.Failed)?.error is AdAdapterError.Network }
            // [Failed(Network), Failed(Underlying)] gives NetworkError, while [Failed(Network),
            // NoBid] falls through to NoBids because the adapters did not all fail.
            if (allError && anyNetworkError) return NoFillReason.NetworkError
            return NoFillReason.NoBids
        }
    }
}
