/*
 * Holds nullable device location fields under fixed JSON names; only country and utcoffset have
 * defaults, so Kotlin callers must pass lat, lon and type.
 */
package ad.elo.androidsdk.internal

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
public data class DeviceGeo(
  @Json(name = "lat") val lat: Double?,
  @Json(name = "lon") val lon: Double?,
  @Json(name = "type") val type: Int?,
  @Json(name = "country") val country: String? = null,
  @Json(name = "utcoffset") val utcoffset: Int? = null,
)
