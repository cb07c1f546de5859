package ad.elo.androidsdk.internal

import android.content.Context
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Renaming this or the key orphans stored ids, so every install gets a new one.
 */
internal const val PREFS_NAME = "growl_sdk_prefs"

internal const val KEY_VISITOR_ID = "visitor_id"

internal const val ANON_PREFIX = "anon_"

/**
 * Returns a persistent identifier for this install, stored in
 * [android.content.SharedPreferences] as `anon_<uuid>`. A stored value that is not
 * in that form is replaced with a fresh one.
 */
internal object VisitorId {
    suspend fun get(context: Context): String =
        withContext(Dispatchers.IO) {
            // The SharedPreferences read and write happen off the calling thread.
            getStoredOrCreate(context)
        }

    internal fun getStoredOrCreate(context: Context): String {
        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val existing = prefs.getString(KEY_VISITOR_ID, null)
        // A stored value is kept only if it has the prefix and a parseable UUID.
        if (existing != null && isAnonymousVisitorId(existing)) return existing
        val fresh = "$ANON_PREFIX${UUID.randomUUID()}"
        // apply() persists in the background, so the id is returned before it reaches disk.
        prefs.edit().putString(KEY_VISITOR_ID, fresh).apply()
        return fresh
    }

    private fun isAnonymousVisitorId(value: String): Boolean =
        value.startsWith(ANON_PREFIX) && runCatching { UUID.fromString(value.removePrefix(ANON_PREFIX)) }.isSuccess
}
