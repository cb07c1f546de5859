/*
 * Holds one diagnostics context entry's type, read from JSON key "type".
 */
package ad.elo.androidsdk.mediation.adapters

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DiagnosticsContextObject(
  @Json(name = "type") val type: String
)
