package ad.elo.androidsdk

import ad.elo.androidsdk.mediation.AdNetworkAdapter

/**
 * Top-level SDK configuration. Covers Elo's network credentials, privacy declarations
 * (COPPA / TFUA), third-party adapters, and logging verbosity.
 */
data class EloConfiguration(
    val elo: EloNetworkConfiguration,
    val coppa: Boolean = false,
    val tfua: Boolean = false,
    val adapters: List<AdNetworkAdapter> = emptyList(),
    val logLevel: LogLevel = LogLevel.Warn,
    /** Override base URL. */
    val baseUrl: String? = null,
    /**
     * Whether geo-location is shared. Defaults to `true`.
     */
    val shareGeoLocation: Boolean = true,
    /**
     * Decimal places to round coordinates to. Defaults to `2`.
     */
    val geoLocationPrecision: Int? = 2,
)
