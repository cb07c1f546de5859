package ad.elo.androidsdk.internal

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Wire consent object: booleans as 1 or 0, the IAB strings as stored by the consent tool.
 */
@JsonClass(generateAdapter = true)
public data class ConsentSignals(
    @Json(name = "coppa") val coppa: Int = 0,
    @Json(name = "tfua") val tfua: Int = 0,
    @Json(name = "gdpr_applies") val gdpr: Int? = null,
    @Json(name = "tcf_string") val tcf: String? = null,
    @Json(name = "addtl_consent") val addtlConsent: String? = null,
    @Json(name = "gpp_string") val gppString: String? = null,
    @Json(name = "gpp_sid") val gppSid: String? = null,
)
