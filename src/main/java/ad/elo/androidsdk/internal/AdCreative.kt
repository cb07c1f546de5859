package ad.elo.androidsdk.internal

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * The creative/ad payload returned by the ad endpoint.
 */
@JsonClass(generateAdapter = true)
public data class AdCreative(
    @Json(name = "ad_id") val id: String,
    @Json(name = "source") val source: String? = null,
    @Json(name = "offer_type") val offerType: OfferType? = null,
    @Json(name = "format") val format: String? = null,
    @Json(name = "title") val title: String,
    @Json(name = "description") val description: String? = null,
    @Json(name = "image_url") val imageUrl: String? = null,
    @Json(name = "click_url") val clickUrl: String,
    @Json(name = "click_trackers") val clickTrackers: List<String>? = null,
    @Json(name = "render_url") val renderUrl: String,
    @Json(name = "impression_url") val impressionUrl: String,
    @Json(name = "adm") val adm: String? = null,
)
