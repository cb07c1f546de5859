package ad.elo.androidsdk.mediation.adapters

import ad.elo.androidsdk.internal.ConsentSignals
import ad.elo.androidsdk.internal.DeviceSignals

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Wire shape for a diagnostics ad-request body, serialized with Moshi.
 *
 * Identifiers and counts are required; the message list, context list,
 * display position, consent and device signals are optional.
 */
@JsonClass(generateAdapter = true)
data class DiagnosticsAdRequestPayload(
    @Json(name = "publisher_id") val publisherId: String,
    @Json(name = "ad_unit_id") val adUnitId: String,
    @Json(name = "session_id") val sessionId: String,
    @Json(name = "visitor_id") val visitorId: String,
    @Json(name = "message_count") val messageCount: Int,
    @Json(name = "messages") val messages: List<DiagnosticsMessage>? = null,
    @Json(name = "context_count") val contextCount: Int,
    @Json(name = "context") val context: List<DiagnosticsContextObject>? = null,
    @Json(name = "display_position") val displayPosition: String? = null,
    @Json(name = "consent") val consent: ConsentSignals? = null,
    @Json(name = "device") val device: DeviceSignals? = null,
)
