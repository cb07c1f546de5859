package ad.elo.androidsdk

/** Why a load returned no ad. */
enum class NoFillReason {
    SessionDisabled,

    NotConfigured,

    AuctionTimeout,

    NetworkError,

    NoBids,
}
