package ad.elo.androidsdk.internal.device

/** A device location; [precision] is the number of decimals to round to, [type] the OpenRTB type. */
internal data class DeviceGeoLocation(
    val latitude: Double,
    val longitude: Double,
    val precision: Int?,
    val type: Int?,
)
