/*
 * Pairs a nullable ad result with a loading flag.
 */
package ad.elo.androidsdk.ui

import ad.elo.androidsdk.AdResult

internal data class OwnedAdResult(
    val result: AdResult?,
    val isLoading: Boolean,
)
