/*
 * Holds the configured adapter ids and auction timeout plus the latest auction, including each
 * adapter's startup state, outcome and latency; MediationDebugRecorder builds a new copy for every
 * event instead of changing one.
 */
package ad.elo.androidsdk.mediation.debug

/** The last mediation configuration and auction, for debugging an integration. */
data class EloMediationDebugSnapshot(
    val adapterIds: List<String> = emptyList(),
    val auctionTimeoutMillis: Long? = null,
    val lastAuction: Auction? = null,
) {
    data class Auction(
        val startedAtEpochMs: Long,
        val finishedAtEpochMs: Long? = null,
        val outcome: EloAuctionDebugOutcome? = null,
        val winnerNetworkId: String? = null,
        /** Adapters in the order they first reported. */
        val adapters: List<Adapter> = emptyList(),
    )

    /**
     * A null field means no matching event for this network has arrived during the current
     * auction.
     */
    data class Adapter(
        val networkId: String,
        val startup: Startup? = null,
        val outcome: EloAdapterAuctionOutcome? = null,
        val latencyMs: Long? = null,
    )

    sealed interface Startup {
        data object Starting : Startup

        data object Started : Startup

        data class Failed(val label: String) : Startup
    }
}
