package ad.elo.androidsdk.mediation

import ad.elo.androidsdk.EloAd

/** An adapter's offer: the ad and what it pays. */
data class AdBid(
    val ad: EloAd,
    val eCpm: Double,
    val networkId: String,
)
