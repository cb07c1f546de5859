package ad.elo.androidsdk.internal

import ad.elo.androidsdk.AdResult
import ad.elo.androidsdk.mediation.AdBidRequest
import ad.elo.androidsdk.mediation.ParallelAuctionMediator

/** Runs the parallel auction for [bidRequest]. */
private suspend fun loadAdResult(mediator: ParallelAuctionMediator, bidRequest: AdBidRequest): AdResult =
    mediator.loadAd(bidRequest)
