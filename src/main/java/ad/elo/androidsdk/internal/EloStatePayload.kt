/*
 * Holds the visitor, session, publisher and ad-unit ids plus a timestamp, and maps each property
 * to its snake_case JSON key.
 */
package ad.elo.androidsdk.internal

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class EloStatePayload(
    @Json(name = "visitor_id") val visitorId: String,
    @Json(name = "session_id") val sessionId: String,
    @Json(name = "publisher_id") val publisherId: String,
    @Json(name = "ad_unit_id") val adUnitId: String,
    @Json(name = "timestamp") val timestamp: Long,
)
