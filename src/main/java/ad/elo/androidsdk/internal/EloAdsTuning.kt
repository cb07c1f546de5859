package ad.elo.androidsdk.internal

/**
 * Fixed SDK tuning values. TTL and timeout are stored as milliseconds.
 */
internal object EloAdsTuning {
    /** Parallel auction maximum waiting time (mediation phase). */
    const val AUCTION_TIMEOUT_MS: Long = 3_000L
    /** Warm-up cache entry TTL. */
    const val PRELOAD_CACHE_TTL_MS: Long = 300_000L
    /** Maximum number of messages kept in the request context. */
    const val MAX_MESSAGES_CONTEXT: Int = 30
}
