package ad.elo.androidsdk.internal

import ad.elo.androidsdk.EloConfiguration
import ad.elo.androidsdk.mediation.ParallelAuctionMediator

/** Finds mistakes in a configuration. The issues are only reported; configuration goes on. */
internal object ConfigurationValidator {
    data class Issue(val message: String)

    fun validate(configuration: EloConfiguration): List<Issue> {
        val issues = mutableListOf<Issue>()
        if (configuration.elo.publisherId.isBlank()) issues += Issue("publisherId is blank")
        if (configuration.elo.adUnitId.isBlank()) issues += Issue("adUnitId is blank")
        configuration.geoLocationPrecision?.takeIf { it !in 0..6 }?.let {
            issues += Issue("geoLocationPrecision $it is outside 0..6 and will be clamped")
        }
        // The first-party adapter always takes the first network id.
        val networkIds = listOf(ParallelAuctionMediator.FIRST_PARTY_NETWORK_ID) + configuration.adapters.map { it.networkId }
        networkIds.groupingBy { it }.eachCount().filterValues { it > 1 }.keys.forEach {
            issues += Issue("network id \"$it\" is used by more than one adapter")
        }
        return issues
    }
}
