@file:JvmName("VisitorIdKt")

package ad.elo.androidsdk.internal

/**
 * Renaming this or the key orphans stored ids, so every install gets a new one.
 */
internal const val PREFS_NAME = "growl_sdk_prefs"

internal const val KEY_VISITOR_ID = "visitor_id"

internal const val ANON_PREFIX = "anon_"
