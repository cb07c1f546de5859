package ad.elo.androidsdk.internal.ui

import ad.elo.androidsdk.Elo
import ad.elo.androidsdk.EloAd

import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned

/**
 * Tracks the ad's impression the first time the element is placed with a non-zero size; the
 * registry keeps it to one per ad id.
 */
internal fun Modifier.adImpressionTracking(ad: EloAd): Modifier = onGloballyPositioned { coordinates ->
    if (coordinates.size.width > 0 && coordinates.size.height > 0 && AdTrackingRegistry.markFiredIfFirst(ad.id)) {
        Elo.trackImpression(ad)
    }
}
