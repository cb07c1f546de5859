package ad.elo.androidsdk

import androidx.compose.runtime.Stable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

/**
 * Compose-level style overrides for ads. Every value is optional and defaults to `null`.
 */
@Stable
data class EloAdStyle(
    val cardBackground: Color? = null,
    val titleColor: Color? = null,
    val descriptionColor: Color? = null,
    val badgeColor: Color? = null,
    val callToActionBackground: Color? = null,
    val callToActionForeground: Color? = null,
    val borderColor: Color? = null,
    val borderWidth: Dp? = null,
    val cornerRadius: Dp? = null,
) {
    companion object {
        /**
         * Shared instance with every override left null; as a data class, it equals any
         * EloAdStyle() built without arguments.
         */
        val Default = EloAdStyle()
    }
}
