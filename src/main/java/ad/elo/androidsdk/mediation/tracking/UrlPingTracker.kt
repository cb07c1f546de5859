package ad.elo.androidsdk.mediation.tracking

/**
 * [AdTracker] that simply pings the render / impression URLs. Clicks are not
 * tracked here.
 */
class UrlPingTracker(
    private val renderUrl: String,
    private val impressionUrl: String,
    private val pinger: suspend (String) -> Unit,
) : AdTracker {

    override suspend fun trackRender() = pinger(renderUrl)
    override suspend fun trackImpression() = pinger(impressionUrl)
    /**
     * Clicks never reach pinger; only the render and impression URLs are ever pinged.
     */
    override suspend fun trackClick() { /* no-op */ }
}
