/*
 * Builds the consent object sent with ad requests from the app's stored IAB values and two
 * configuration flags. toAdConsent turns that wire form back into booleans for AdConsent.
 */
package ad.elo.androidsdk.internal

import ad.elo.androidsdk.mediation.AdConsent

import android.content.Context

/**
 * Reads the IAB TCF and GPP values a consent tool stores in the app's default SharedPreferences,
 * with the configuration's COPPA and TFUA declarations.
 */
internal object ConsentReader {
    fun read(context: Context, coppa: Boolean, tfua: Boolean): ConsentSignals {
        // The file named packageName_preferences is the default SharedPreferences file, where IAB
        // consent tools store their keys.
        val prefs = context.getSharedPreferences("${context.packageName}_preferences", Context.MODE_PRIVATE)
        // gdpr is read only when the key exists, so "never set" stays null instead of becoming 0.
        return ConsentSignals(
            coppa = if (coppa) 1 else 0,
            tfua = if (tfua) 1 else 0,
            gdpr = if (prefs.contains("IABTCF_gdprApplies")) prefs.getInt("IABTCF_gdprApplies", 0) else null,
            tcf = prefs.getString("IABTCF_TCString", null),
            addtlConsent = prefs.getString("IABTCF_AddtlConsent", null),
            gppString = prefs.getString("IABGPP_HDR_GppString", null),
            gppSid = prefs.getString("IABGPP_GppSID", null),
        )
    }
}

/**
 * Only 1 becomes true. A null gdpr stays null, so an unknown GDPR status is kept apart from "does
 * not apply".
 */
internal fun toAdConsent(signals: ConsentSignals): AdConsent = AdConsent(
    coppa = signals.coppa == 1,
    tfua = signals.tfua == 1,
    gdprApplies = signals.gdpr?.let { it == 1 },
    tcfString = signals.tcf,
    addtlConsent = signals.addtlConsent,
    gppString = signals.gppString,
    gppSid = signals.gppSid,
)
