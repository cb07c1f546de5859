package ad.elo.androidsdk.mediation

import android.content.Context

/** An ad network taking part in the auction. Host apps may list their own in EloConfiguration.adapters. */
interface AdNetworkAdapter {
    val networkId: String

    /** Called once before the first bid. */
    suspend fun start(context: Context, consent: AdConsent)

    /** Returns a bid, or null for no fill. */
    suspend fun bid(request: AdBidRequest): AdBid?

    fun shutdown() {}
}
