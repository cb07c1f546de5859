/*
 * Draws an ad as a full-width rounded card, and also a loading placeholder of the same shape. Both
 * use the shared bannerCard modifier, which falls back to defaults for unset EloAdStyle fields.
 * The ad card reports its first render through AdTrackingRegistry and leaves impression tracking
 * to adImpressionTracking. On a tap it records the click before opening the ad's click URL.
 */
package ad.elo.androidsdk.ui

import ad.elo.androidsdk.Elo
import ad.elo.androidsdk.EloAd
import ad.elo.androidsdk.EloAdStyle
import ad.elo.androidsdk.internal.ui.AdTrackingRegistry
import ad.elo.androidsdk.internal.ui.adImpressionTracking

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Inline banner card: sponsored badge, title and description, styled by [EloAdStyle]. */
@Composable
internal fun EloInlineBannerAdView(
    ad: EloAd,
    modifier: Modifier = Modifier,
    style: EloAdStyle = EloAdStyle.Default,
    sponsoredLabel: String = "Sponsored",
    openLinkAccessibilityLabel: String = "Open sponsored link",
) {
    // Report the render only the first time this ad is shown, as EloRenderedAdView does.
    LaunchedEffect(ad.id) { if (AdTrackingRegistry.markRenderedIfFirst(ad.id)) Elo.trackRender(ad) }
    val uriHandler = LocalUriHandler.current
    // A null badgeColor falls back to DefaultBadge, which colours both the badge border and its
    // text.
    val badgeColor = style.badgeColor ?: DefaultBadge
    // Modifier order matters here. The background and border come before the padding, so the 12 dp
    // inset sits inside the card. clickable also comes before the padding, so the whole card,
    // padding included, is the tap target.
    Column(
        modifier = modifier
            .bannerCard(style)
            .adImpressionTracking(ad)
            .clickable(onClickLabel = openLinkAccessibilityLabel) {
                // The click is tracked before the URI opens, so it is recorded even when openUri
                // leaves the app or throws.
                Elo.trackClick(ad)
                uriHandler.openUri(ad.clickUrl)
            }
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        BasicText(
            text = sponsoredLabel,
            modifier = Modifier
                .border(1.dp, badgeColor, RoundedCornerShape(4.dp))
                .padding(horizontal = 6.dp, vertical = 2.dp),
            style = TextStyle(color = badgeColor, fontSize = 11.sp, fontWeight = FontWeight.Medium),
        )
        // The title is capped at two lines and the description at three, each ending with an
        // ellipsis when cut.
        BasicText(
            text = ad.title,
            style = TextStyle(color = style.titleColor ?: DefaultTitle, fontSize = 15.sp, fontWeight = FontWeight.SemiBold),
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        // Without a description the card shows only the badge and title, so it is shorter.
        ad.description?.let {
            BasicText(
                text = it,
                style = TextStyle(color = style.descriptionColor ?: DefaultDescription, fontSize = 13.sp),
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/** Placeholder of the banner's shape while an ad loads. */
@Composable
internal fun EloInlineBannerLoadingView(
    modifier: Modifier = Modifier,
    style: EloAdStyle = EloAdStyle.Default,
    accessibilityLabel: String = "Loading sponsored content",
) {
    // A fixed 72 dp box with no children; the contentDescription lets accessibility services
    // announce the loading label for the empty box.
    Column(
        modifier = modifier
            .bannerCard(style)
            .height(72.dp)
            .semantics { contentDescription = accessibilityLabel },
    ) {}
}

/**
 * Both the ad card and the placeholder use this, so their width, corners, background and border
 * match. The clip shares the shape with the background and border, so content and ripples stay
 * inside the rounded corners.
 */
private fun Modifier.bannerCard(style: EloAdStyle): Modifier {
    // Unset style fields default to a 12 dp radius and a 1 dp border.
    val shape = RoundedCornerShape(style.cornerRadius ?: 12.dp)
    return fillMaxWidth()
        .clip(shape)
        .background(style.cardBackground ?: DefaultCardBackground, shape)
        .border(style.borderWidth ?: 1.dp, style.borderColor ?: DefaultBorder, shape)
}

private val DefaultCardBackground = Color(0xFFF7F7F8)
private val DefaultBorder = Color(0xFFDADCE0)
private val DefaultBadge = Color(0xFF5F6368)
private val DefaultTitle = Color(0xFF202124)
private val DefaultDescription = Color(0xFF5F6368)
