/*
 * Names the two ad layouts: compact horizontal and inline banner.
 */
package ad.elo.androidsdk

enum class EloAdLayout {
    CompactHorizontal,

    InlineBanner,
}
