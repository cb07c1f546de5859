package ad.elo.androidsdk

/** Where the ad is shown; [rawValue] is what the server receives. */
enum class AdDisplayPosition(val rawValue: String) {
    Banner("banner"),
}
