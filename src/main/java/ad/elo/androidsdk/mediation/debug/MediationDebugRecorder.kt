/*
 * Keeps one snapshot under a lock and rebuilds it with copy for each event, so a value returned by
 * currentSnapshot never changes afterwards. Configured discards any previous auction,
 * AuctionStarted opens an empty lastAuction, and adapter events edit entries inside that auction
 * only. Call order matters: adapter events recorded after Reset or Configured and before
 * AuctionStarted are lost.
 */
package ad.elo.androidsdk.mediation.debug

import ad.elo.androidsdk.mediation.debug.EloMediationDebugSnapshot.Adapter
import ad.elo.androidsdk.mediation.debug.EloMediationDebugSnapshot.Startup

/** Folds debug events into the current [EloMediationDebugSnapshot]. Thread-safe. */
internal class MediationDebugRecorder {
    private val lock = Any()
    private var snapshot = EloMediationDebugSnapshot()

    fun record(event: MediationDebugEvent) = synchronized(lock) {
        // An AuctionFinished with no started auction leaves lastAuction null rather than creating
        // one.
        snapshot = when (event) {
            MediationDebugEvent.Reset -> EloMediationDebugSnapshot()
            is MediationDebugEvent.Configured ->
                EloMediationDebugSnapshot(event.adapterIds, event.auctionTimeoutMillis)
            is MediationDebugEvent.AuctionStarted ->
                snapshot.copy(lastAuction = EloMediationDebugSnapshot.Auction(startedAtEpochMs = event.at))
            is MediationDebugEvent.AuctionFinished -> snapshot.copy(
                lastAuction = snapshot.lastAuction?.copy(
                    finishedAtEpochMs = event.at,
                    outcome = event.outcome,
                    winnerNetworkId = event.winnerNetworkId,
                ),
            )
            is MediationDebugEvent.AdapterStartStarted -> updateAdapter(event.networkId) { it.copy(startup = Startup.Starting) }
            is MediationDebugEvent.AdapterStartFinished -> updateAdapter(event.networkId) { it.copy(startup = Startup.Started) }
            is MediationDebugEvent.AdapterStartFailed ->
                updateAdapter(event.networkId) { it.copy(startup = Startup.Failed(event.label)) }
            is MediationDebugEvent.AdapterOutcome ->
                updateAdapter(event.networkId) { it.copy(outcome = event.outcome, latencyMs = event.latency) }
        }
    }

    /**
     * Returns the stored immutable value, so a caller gets a consistent state even while events
     * keep arriving.
     */
    fun currentSnapshot(): EloMediationDebugSnapshot = synchronized(lock) { snapshot }

    // Callers must hold lock. Events outside an auction are dropped.
    private fun updateAdapter(networkId: String, change: (Adapter) -> Adapter): EloMediationDebugSnapshot {
        val auction = snapshot.lastAuction ?: return snapshot
        // Entries are matched by networkId, and the first event for a network appends a fresh
        // Adapter, which keeps first-report order; for example, events from b, a, b yield [b, a].
        val index = auction.adapters.indexOfFirst { it.networkId == networkId }
        val adapters = if (index < 0) {
            auction.adapters + change(Adapter(networkId))
        } else {
            // The list is copied before the entry is replaced, so the previous snapshot's list
            // stays as it was.
            auction.adapters.toMutableList().also { it[index] = change(it[index]) }
        }
        return snapshot.copy(lastAuction = auction.copy(adapters = adapters))
    }
}
