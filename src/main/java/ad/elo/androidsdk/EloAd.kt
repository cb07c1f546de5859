/*
 * Holds one ad's display fields with internal click, tracking, rendering and server-request
 * handles, and runs its optional release callback at most once.
 */
package ad.elo.androidsdk

import ad.elo.androidsdk.mediation.tracking.AdRenderer
import ad.elo.androidsdk.mediation.tracking.AdTracker

data class EloAd internal constructor(
    val id: String,
    val title: String,
    val description: String?,
    val imageUrl: String?,
    internal val clickUrl: String,
    internal val tracker: AdTracker,
    internal val renderer: AdRenderer? = null,
    internal val serverRequestId: String? = null,
    internal val onRelease: (() -> Unit)? = null,
) {
    private val releaseLock = Any()
    private var released = false

    fun releaseResources() {
        // The flag is checked and set under the lock, but the callback runs outside it, so later
        // or concurrent calls return without invoking it again.
        val handler = synchronized(releaseLock) {
            if (released) return
            released = true
            onRelease
        }
        handler?.invoke()
    }

    @Deprecated("Renamed to releaseResources() for cross-platform parity.", ReplaceWith("releaseResources()"))
    fun release() = releaseResources()
}
