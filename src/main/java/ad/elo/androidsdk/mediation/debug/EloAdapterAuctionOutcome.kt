package ad.elo.androidsdk.mediation.debug

/** How one adapter took part in an auction. */
sealed interface EloAdapterAuctionOutcome {
    data object TimedOut : EloAdapterAuctionOutcome

    data object NoFill : EloAdapterAuctionOutcome

    data class Bid(val eCpm: Double) : EloAdapterAuctionOutcome

    data class Failed(val label: String) : EloAdapterAuctionOutcome
}
