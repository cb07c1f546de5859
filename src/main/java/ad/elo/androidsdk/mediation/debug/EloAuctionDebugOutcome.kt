package ad.elo.androidsdk.mediation.debug

/** How an auction ended. */
enum class EloAuctionDebugOutcome {
    Loaded,

    NoFill,
}
