package ad.elo.androidsdk.internal.ui

import java.util.HashSet

/**
 * Per-process, per-ad dedupe of impression/render fires, keyed on `ad_id`, so
 * several views bound to the same `ad_id` report only one impression / one
 * render between them.
 */
internal object AdTrackingRegistry {
    /**
     * One lock guards both sets, so no mark can land between the two clears in reset.
     */
    private val lock = Any()
    /**
     * Only reset removes entries; each distinct adId stays until then.
     */
    private val fired = HashSet<String>()
    private val rendered = HashSet<String>()

    /**
     * Atomic check-and-mark for an impression. Returns `true` exactly once per
     * `adId` per process; rebinds return `false` and the caller skips the
     * dispatch.
     */
    fun markFiredIfFirst(adId: String): Boolean = synchronized(lock) { fired.add(adId) }

    /**
     * Atomic check-and-mark for a render. Same contract as [markFiredIfFirst],
     * tracked on its own set.
     */
    fun markRenderedIfFirst(adId: String): Boolean = synchronized(lock) { rendered.add(adId) }

    /** Wipes both sets. */
    fun reset() = synchronized(lock) {
        fired.clear()
        rendered.clear()
    }
}
