/*
 * Stand-in for Google Play services' AdvertisingIdClient, which no registry reachable here serves.
 * It answers as a device would: one random advertising id per install, kept in the app's private
 * SharedPreferences, with limit-ad-tracking off. Only the members the SDK calls exist.
 */
package com.google.android.gms.ads.identifier

import android.content.Context
import java.util.UUID

object AdvertisingIdClient {
    private const val PREFS = "stand_in_advertising_id"
    private const val KEY_ID = "id"

    class Info(val id: String?, val isLimitAdTrackingEnabled: Boolean)

    @JvmStatic
    fun getAdvertisingIdInfo(context: Context): Info {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val id = prefs.getString(KEY_ID, null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString(KEY_ID, it).apply() }
        return Info(id, isLimitAdTrackingEnabled = false)
    }
}
