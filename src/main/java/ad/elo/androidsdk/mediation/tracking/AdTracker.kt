package ad.elo.androidsdk.mediation.tracking

/** Pluggable tracker surface. Implement to forward events anywhere. */
interface AdTracker {
    /**
     * All three suspend, so callers must invoke them from a coroutine.
     */
    suspend fun trackRender()
    suspend fun trackImpression()
    suspend fun trackClick()
}
