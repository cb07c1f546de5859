package ad.elo.androidsdk.internal

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Answer of `POST ad/request`; no [ad] means no fill. */
@JsonClass(generateAdapter = true)
public data class AdResponse(
    @Json(name = "request_id") val requestId: String,
    @Json(name = "ad") val ad: AdCreative? = null,
    @Json(name = "ecpm") val ecpm: Double? = null,
)
