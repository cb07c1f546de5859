package ad.elo.androidsdk.internal.device

/** TCF rule for device data: allowed unless GDPR applies and purpose 1 isn't consented. */
internal object DeviceDataConsent {
    fun isAllowed(gdprApplies: Boolean?, purposeConsents: String?): Boolean =
        gdprApplies != true || purposeConsents?.firstOrNull() == '1'
}
