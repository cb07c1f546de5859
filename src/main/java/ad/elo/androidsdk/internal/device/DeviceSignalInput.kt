package ad.elo.androidsdk.internal.device

/**
 * Aggregated raw device facts, packaged up as a single value rather than a long
 * parameter list.
 *
 * Most fields are nullable — not every device exposes every signal.
 */
data class DeviceSignalInput(
    val userAgent: String?,
    val make: String?,
    val model: String?,
    val hwv: String?,
    val os: String?,
    val osv: String?,
    val language: String?,
    val w: Int?,
    val h: Int?,
    val pxratio: Double?,
    val limitAdTracking: Boolean?,
    val advertisingId: String?,
    val vendorId: String?,
    val connectiontype: Int?,
    val country: String? = null,
    val utcoffset: Int? = null,
)
