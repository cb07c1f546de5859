package ad.elo.androidsdk.internal

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Wire device object, with OpenRTB device-object names. */
@JsonClass(generateAdapter = true)
public data class DeviceSignals(
    @Json(name = "ua") val ua: String? = null,
    @Json(name = "geo") val geo: DeviceGeo? = null,
    @Json(name = "make") val make: String? = null,
    @Json(name = "model") val model: String? = null,
    @Json(name = "hwv") val hwv: String? = null,
    @Json(name = "os") val os: String? = null,
    @Json(name = "osv") val osv: String? = null,
    @Json(name = "language") val language: String? = null,
    @Json(name = "w") val w: Int? = null,
    @Json(name = "h") val h: Int? = null,
    @Json(name = "pxratio") val pxratio: Double? = null,
    @Json(name = "ifa") val ifa: String? = null,
    @Json(name = "lmt") val limitadtracking: Int? = null,
    @Json(name = "connectiontype") val connectiontype: Int? = null,
    @Json(name = "ext") val ext: DeviceExt? = null,
)

/** Device extensions: the vendor id sent when the advertising id is not. */
@JsonClass(generateAdapter = true)
public data class DeviceExt(
    @Json(name = "ifv") val ifv: String? = null,
)
