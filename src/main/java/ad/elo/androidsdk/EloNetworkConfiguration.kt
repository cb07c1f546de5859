package ad.elo.androidsdk

/** Credentials of the first-party Elo ad network. */
data class EloNetworkConfiguration(
    val publisherId: String,
    val adUnitId: String,
)
