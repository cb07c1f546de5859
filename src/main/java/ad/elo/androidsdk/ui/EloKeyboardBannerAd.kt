package ad.elo.androidsdk.ui

import ad.elo.androidsdk.AdDisplayPosition
import ad.elo.androidsdk.AdResult
import ad.elo.androidsdk.ChatMessage
import ad.elo.androidsdk.ContextObject
import ad.elo.androidsdk.EloAdStyle
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import kotlin.ranges.coerceAtMost

/**
Composable that shows a docked banner above the on-screen keyboard.

The banner is padded by the IME and navigation bar insets, so it sits
above the keyboard while it is open and above the navigation bar
otherwise.

- By default, returns nothing when there is no loaded ad.
- Optionally shows a compact loading slot while a fill is in
flight, when [showLoadingPlaceholder] is set.

Place this directly above the input composable so its bottom edge
rides the keyboard:

```kotlin
Column {
EloKeyboardBannerAd(messages = chatAdMessages, style = adStyle)
MessageInput(...)
}
```
 */
@Composable
fun EloKeyboardBannerAd(
    messages: List<ChatMessage>,
    modifier: Modifier = Modifier,
    contextObjects: List<ContextObject> = emptyList(),
    style: EloAdStyle = EloAdStyle.Default,
    sponsoredLabel: String = "Sponsored",
    openLinkAccessibilityLabel: String = "Open sponsored link",
    showLoadingPlaceholder: Boolean = false,
    loadingAccessibilityLabel: String = "Loading sponsored content",
    onResult: (AdResult) -> Unit = {},
) {
    val adResult = rememberOwnedAdResult(
        messages = messages,
        contextObjects = contextObjects,
        displayPosition = AdDisplayPosition.Banner,
        onResult = onResult,
    )

    // Any result other than Loaded, including a null one, yields a null ad.
    val ad = (adResult.result as? AdResult.Loaded)?.ad
    // Draw nothing unless an ad is loaded, or a fill is in flight and the placeholder was
    // requested; a finished fill with no ad always collapses the slot.
    if (ad == null && (!adResult.isLoading || !showLoadingPlaceholder)) {
        return
    }

    Column(
        modifier = modifier
            .fillMaxWidth()
            // Sit above the keyboard or, when it is hidden, the navigation bar.
            .windowInsetsPadding(WindowInsets.ime.union(WindowInsets.navigationBars)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The ad and the loading view share this modifier, so both take the same slot. The padding
        // comes after the height cap, so the 140.dp limit includes the 12.dp of vertical padding.
        val content = Modifier
            .bannerSlotHeight()
            .padding(horizontal = 16.dp)
            .padding(top = 4.dp, bottom = 8.dp)
        if (ad != null) {
            EloInlineBannerAdView(
                ad = ad,
                modifier = content,
                style = style,
                sponsoredLabel = sponsoredLabel,
                openLinkAccessibilityLabel = openLinkAccessibilityLabel,
            )
        } else {
            EloInlineBannerLoadingView(
                modifier = content,
                style = style,
                accessibilityLabel = loadingAccessibilityLabel,
            )
        }
    }
}

private val MaxContentHeight = 140.dp

/**
 * Lets the banner use its measured content height, capped at [MaxContentHeight],
 * without painting outside the layout slot.
 */
private fun Modifier.bannerSlotHeight(): Modifier =
    clipToBounds().layout { measurable, constraints ->
        val placeable =
            measurable.measure(constraints.copy(minHeight = 0, maxHeight = Constraints.Infinity))
        // Content is measured with unbounded height and then capped. For example, content 200.dp
        // tall reports 140.dp, and clipToBounds hides the rest.
        val height = placeable.height.coerceAtMost(MaxContentHeight.roundToPx())

        layout(placeable.width, height) {
            // Placing at the top means any overflow is clipped from the bottom edge.
            placeable.place(0, 0)
        }
    }
