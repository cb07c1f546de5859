package ad.elo.androidsdk

/** Ad lifecycle callbacks, delivered on the main thread. */
interface EloAdListener {
    fun onAdDidLoad(ad: EloAd)

    fun onAdDidFail(error: EloError)

    fun onAdDidTrackImpression(ad: EloAd)

    fun onAdDidReceiveClick(ad: EloAd)
}
