/*
 * Holds one diagnostics message's role, read from JSON key "role".
 */
package ad.elo.androidsdk.mediation.adapters

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DiagnosticsMessage(
  @Json(name = "role") val role: String
)
