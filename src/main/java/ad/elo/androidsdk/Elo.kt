package ad.elo.androidsdk

import ad.elo.androidsdk.diagnostics.EloDiagnosticsSnapshot
import ad.elo.androidsdk.internal.ConfigurationValidator
import ad.elo.androidsdk.internal.EloLogger
import ad.elo.androidsdk.internal.EloState
import ad.elo.androidsdk.internal.device.DeviceInfo
import ad.elo.androidsdk.mediation.debug.EloMediationDebugSnapshot

import android.content.Context

/**
 * Main SDK entry point. Manages initialization, state, and ad lifecycle.
 */
object Elo {
    /**
     * One shared state behind every entry point, so all callers see the same configuration,
     * listener and flags.
     */
    private val state = EloState()

    @JvmStatic
    val sdkVersion: String get() = DeviceInfo.SDK_VERSION

    @JvmStatic
    val isDisabled: Boolean get() = state.isDisabled

    /**
     * Basic initialization. For COPPA, TFUA, or other advanced options use
     * [Elo.configure] with an [EloConfiguration] instead.
     */
    @JvmStatic
    @JvmOverloads
    @Deprecated(
        message = "Use Elo.configure(context, publisherId, adUnitId) instead; for COPPA/TFUA build an EloConfiguration and call Elo.configure(context, configuration).",
    )
    fun initialize(
        context: Context,
        publisherId: String,
        adUnitId: String,
        coppa: Boolean = false,
        tfua: Boolean = false,
    ) {
        // Geo-location settings keep their EloConfiguration defaults here; only coppa and tfua are
        // passed through.
        configure(context, EloConfiguration(EloNetworkConfiguration(publisherId, adUnitId), coppa, tfua))
    }

    /**
     * Basic configuration. Use [Elo.configure] with an [EloConfiguration]
     * when you need more options.
     */
    @JvmStatic
    @JvmOverloads
    fun configure(
        context: Context,
        publisherId: String,
        adUnitId: String,
        shareGeoLocation: Boolean = true,
        geoLocationPrecision: Int? = 2,
    ) {
        // A precision of 2 is the default; null is also accepted and passed on unchanged.
        configure(
            context,
            EloConfiguration(
                EloNetworkConfiguration(publisherId, adUnitId),
                shareGeoLocation = shareGeoLocation,
                geoLocationPrecision = geoLocationPrecision,
            ),
        )
    }

    /**
     * Configure the SDK with the canonical configuration object.
     */
    @JvmStatic
    fun configure(context: Context, configuration: EloConfiguration) {
        // The log level is set before validation so the validation warnings below already follow
        // the configured level.
        EloLogger.setLevel(configuration.logLevel)

        val issues = ConfigurationValidator.validate(configuration)
        if (issues.isNotEmpty()) {
            // Two issues "a" and "b" give "  - a\n  - b", one bullet per line under the header.
            val summary = issues.joinToString("\n  - ", prefix = "  - ") { it.message }
            EloLogger.warn("Elo configuration validation found ${issues.size} issue(s):\n$summary")
        }

        // Validation issues never stop configuration; they are only logged, and their count is
        // handed to the state.
        state.configure(context, configuration, issues.size)
    }

    @JvmStatic
    fun disable() {
        // Only the flag changes; configuration and listener stay in place, so enable() resumes
        // without reconfiguring.
        state.setDisabled(true)
    }

    @JvmStatic
    fun enable() {
        state.setDisabled(false)
    }

    @JvmStatic
    fun setListener(listener: EloAdListener?) {
        // Passing null removes the current listener.
        state.setListener(listener)
    }

    /**
     * Enable or disable geo-location sharing.
     */
    @JvmStatic
    fun setShareGeoLocation(enabled: Boolean) {
        state.setShareGeoLocation(enabled)
    }

    /**
     * Enable request payload capture for diagnostics.
     */
    @JvmStatic
    fun setRequestPayloadCaptureEnabled(enabled: Boolean) {
        state.setRequestPayloadCaptureEnabled(enabled)
    }

    /**
     * Load an ad based on conversation messages.
     *
     * This is a suspend function that performs the inference call and awaits the result.
     */
    @JvmStatic
    @JvmOverloads
    suspend fun loadAd(
        messages: List<ChatMessage>,
        contextObjects: List<ContextObject> = emptyList(),
        displayPosition: AdDisplayPosition? = null,
    ): AdResult = state.loadAd(messages, contextObjects, displayPosition)

    /**
     * Starts an inference request before a placement is visible.
     */
    @JvmStatic
    @JvmOverloads
    fun preloadAd(
        messages: List<ChatMessage>,
        contextObjects: List<ContextObject> = emptyList(),
        displayPosition: AdDisplayPosition? = null,
    ) {
        state.preloadAd(messages, contextObjects, displayPosition)
    }

    /**
     * Track ad render.
     */
    @JvmStatic
    fun trackRender(ad: EloAd) {
        state.trackRender(ad)
    }

    /**
     * Track ad impression.
     */
    @JvmStatic
    fun trackImpression(ad: EloAd) {
        state.trackImpression(ad)
    }

    /**
     * Track ad click.
     */
    @JvmStatic
    fun trackClick(ad: EloAd) {
        state.trackClick(ad)
    }

    @JvmStatic
    fun mediationDebugSnapshot(): EloMediationDebugSnapshot = state.mediationDebugSnapshot()

    /**
     * Cross-platform diagnostics snapshot.
     */
    @JvmStatic
    fun diagnosticsSnapshot(): EloDiagnosticsSnapshot = state.diagnosticsSnapshot()

    /**
     * Shutdown the SDK.
     */
    @JvmStatic
    fun shutdown() {
        state.shutdown()
    }
}
