/*
 * Three outcomes of a load: a winning ad with its price and network, no fill, or an error.
 */
package ad.elo.androidsdk

/** Outcome of a load. */
sealed class AdResult {
    data class Loaded(
        val ad: EloAd,
        val eCpm: Double,
        val networkId: String,
    ) : AdResult()

    data class NoFill(val reason: NoFillReason) : AdResult()

    data class Error(val error: EloError) : AdResult()
}
