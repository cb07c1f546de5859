/*
 * Shows an ad in Compose by hosting a view that an AdRenderer builds, reporting its render once
 * per ad id and attaching impression tracking. The renderer creates the view, refreshes it on each
 * update and releases it when the view leaves composition.
 */
package ad.elo.androidsdk.ui

import ad.elo.androidsdk.Elo
import ad.elo.androidsdk.EloAd
import ad.elo.androidsdk.internal.ui.adImpressionTracking
import ad.elo.androidsdk.internal.ui.AdTrackingRegistry
import ad.elo.androidsdk.mediation.tracking.AdRenderOptions
import ad.elo.androidsdk.mediation.tracking.AdRenderer
import ad.elo.androidsdk.mediation.tracking.ConfigurableAdRenderer

import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

@Composable
fun EloRenderedAdView(
    ad: EloAd,
    renderer: AdRenderer,
    modifier: Modifier = Modifier,
    renderOptions: AdRenderOptions? = AdRenderOptions(),
) {
    // Report the render only the first time this ad is shown.
    LaunchedEffect(ad.id) {
        if (AdTrackingRegistry.markRenderedIfFirst(ad.id)) {
            Elo.trackRender(ad)
        }
    }

    // Keying on ad.id drops the old view when the ad changes, so the factory builds a fresh one
    // instead of updating another ad's view.
    key(ad.id) {
        // Renderers that accept options get them; any other renderer uses the plain makeView and
        // update calls.
        val configurableRenderer = renderer as? ConfigurableAdRenderer
        AndroidView(
            factory = { context ->
                configurableRenderer?.makeView(context, renderOptions ?: AdRenderOptions())
                    ?: renderer.makeView(context)
            },
            modifier = modifier
                .heightIn(min = renderer.minimumDisplayHeightDp.dp)
                .adImpressionTracking(ad),
            onRelease = renderer::release,
            update = { view ->
                if (configurableRenderer != null) {
                    // A null renderOptions falls back to default options, as in the factory.
                    configurableRenderer.update(view, renderOptions ?: AdRenderOptions())
                } else {
                    renderer.update(view)
                }
            },
        )
    }
}
