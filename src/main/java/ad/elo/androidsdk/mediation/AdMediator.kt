package ad.elo.androidsdk.mediation

import ad.elo.androidsdk.AdResult

/** Turns a bid request into one ad result. */
interface AdMediator {
    suspend fun loadAd(request: AdBidRequest): AdResult
}
