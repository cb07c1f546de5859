/*
 * Declares the JSON body of an ad request and its two string-pair element types. Each property's
 * @Json name is its wire key. The four ids are non-null, and every other field may be null; all
 * but messages default to null. ConsentSignals and DeviceSignals are nested as the consent and
 * device objects.
 */
package ad.elo.androidsdk.internal

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Body of `POST ad/request`. */
@JsonClass(generateAdapter = true)
public data class AdRequest(
    @Json(name = "publisher_id") val publisherId: String,
    @Json(name = "ad_unit_id") val adUnitId: String,
    @Json(name = "session_id") val sessionId: String,
    @Json(name = "visitor_id") val visitorId: String,
    @Json(name = "messages") val messages: List<ApiChatMessage>?,
    @Json(name = "context") val context: List<ApiContextObject>? = null,
    @Json(name = "display_position") val displayPosition: String? = null,
    @Json(name = "consent") val consent: ConsentSignals? = null,
    @Json(name = "device") val device: DeviceSignals? = null,
)

/**
 * Wire form of a chat message, with the role as a plain string.
 */
@JsonClass(generateAdapter = true)
public data class ApiChatMessage(
    @Json(name = "role") val role: String,
    @Json(name = "content") val content: String,
)

/**
 * Wire form of a context object; both strings are required.
 */
@JsonClass(generateAdapter = true)
public data class ApiContextObject(
    @Json(name = "type") val type: String,
    @Json(name = "description") val description: String,
)
