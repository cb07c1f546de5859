package ad.elo.androidsdk.mediation

/** Privacy signals handed to adapters. */
data class AdConsent(
    val coppa: Boolean,
    val tfua: Boolean,
    val gdprApplies: Boolean?,
    val tcfString: String?,
    val addtlConsent: String?,
    val gppString: String?,
    val gppSid: String?,
)
