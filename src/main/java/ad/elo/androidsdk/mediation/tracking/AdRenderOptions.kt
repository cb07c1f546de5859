package ad.elo.androidsdk.mediation.tracking

import ad.elo.androidsdk.EloAdLayout

/**
 * Rendering knobs accepted by [ConfigurableAdRenderer.makeView] and
 * [ConfigurableAdRenderer.update]. Renderers are free to ignore any field.
 *
 * Properties use canonical names (`callToActionLabel`, `cardBackgroundColor`);
 * deprecated aliases preserve backwards compatibility.
 */
data class AdRenderOptions(
    val sponsoredLabel: String = "Sponsored",
    val callToActionLabel: String? = null,
    val cardBackgroundColor: Int? = null,
    val titleColor: Int? = null,
    val descriptionColor: Int? = null,
    val badgeColor: Int? = null,
    val borderColor: Int? = null,
    val borderWidthDp: Float? = null,
    val cornerRadiusDp: Float? = null,
    val primaryColor: Int? = null,
    val onPrimaryColor: Int? = null,
    val thumbnailBackgroundColor: Int? = null,
    val layout: EloAdLayout = EloAdLayout.CompactHorizontal,
    val callToActionBackgroundColor: Int? = null,
    val callToActionForegroundColor: Int? = null,
) {
    /**
     * Getter-only alias, not a constructor property, so it can't be set, is left out of equals,
     * hashCode and copy, and always reads callToActionLabel.
     */
    @Deprecated("Renamed to callToActionLabel for cross-platform parity.", ReplaceWith("callToActionLabel"))
    val ctaLabel: String? get() = callToActionLabel
}
