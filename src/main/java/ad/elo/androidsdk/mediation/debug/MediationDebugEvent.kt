/*
 * Inputs to MediationDebugRecorder.record. Reset and Configured replace the whole snapshot, and
 * auction events open or close lastAuction. Adapter events edit one entry, keyed by networkId, and
 * only while an auction is recorded.
 */
package ad.elo.androidsdk.mediation.debug

/** What the mediator and the SDK state report to the debug recorder. */
internal sealed interface MediationDebugEvent {
    data object Reset : MediationDebugEvent

    data class Configured(val adapterIds: List<String>, val auctionTimeoutMillis: Long) : MediationDebugEvent

    data class AuctionStarted(val at: Long) : MediationDebugEvent

    data class AuctionFinished(
        val outcome: EloAuctionDebugOutcome,
        val winnerNetworkId: String?,
        val at: Long,
    ) : MediationDebugEvent

    data class AdapterStartStarted(val networkId: String) : MediationDebugEvent

    data class AdapterStartFinished(val networkId: String) : MediationDebugEvent

    data class AdapterStartFailed(val networkId: String, val label: String) : MediationDebugEvent

    /**
     * latency becomes Adapter.latencyMs, and a later outcome for the same network overwrites the
     * earlier one.
     */
    data class AdapterOutcome(
        val networkId: String,
        val outcome: EloAdapterAuctionOutcome,
        val latency: Long,
    ) : MediationDebugEvent
}
