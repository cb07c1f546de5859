/*
 * Holds the SDK's process-wide runtime state and routes ad loading, preloading, tracking and
 * listener callbacks through it. configure() tears down any previous scope, HTTP client, adapters
 * and cached preload, then builds a new client, coroutine scope, geolocation provider and a
 * ParallelAuctionMediator whose first adapter is EloNetworkAdapter. loadAd and preloadAd share one
 * single-slot preload cache, guarded by stateLock and a generation counter, so a stale preload
 * never replaces a newer one. Tracking fires on the SDK scope and records each attempt in
 * diagnostics, while listener callbacks are delivered on the main thread. shutdown() undoes
 * configure() and also clears the listener and the diagnostics history.
 */
package ad.elo.androidsdk.internal

import ad.elo.androidsdk.AdDisplayPosition
import ad.elo.androidsdk.AdResult
import ad.elo.androidsdk.ChatMessage
import ad.elo.androidsdk.ContextObject
import ad.elo.androidsdk.EloAd
import ad.elo.androidsdk.EloAdListener
import ad.elo.androidsdk.EloConfiguration
import ad.elo.androidsdk.EloError
import ad.elo.androidsdk.NoFillReason
import ad.elo.androidsdk.diagnostics.DiagnosticsOperation
import ad.elo.androidsdk.diagnostics.DiagnosticsRecorder
import ad.elo.androidsdk.diagnostics.EloDiagnosticsEntry
import ad.elo.androidsdk.diagnostics.EloDiagnosticsSnapshot
import ad.elo.androidsdk.diagnostics.EloTrackingDiagnosticsEntry
import ad.elo.androidsdk.internal.device.DeviceGeoLocation
import ad.elo.androidsdk.internal.device.DeviceGeoLocationProvider
import ad.elo.androidsdk.internal.device.DeviceInfo
import ad.elo.androidsdk.internal.ui.AdTrackingRegistry
import ad.elo.androidsdk.mediation.AdBidRequest
import ad.elo.androidsdk.mediation.AdConsent
import ad.elo.androidsdk.mediation.AdNetworkAdapter
import ad.elo.androidsdk.mediation.ParallelAuctionMediator
import ad.elo.androidsdk.mediation.adapters.EloNetworkAdapter
import ad.elo.androidsdk.mediation.debug.EloMediationDebugSnapshot
import ad.elo.androidsdk.mediation.debug.MediationDebugEvent
import ad.elo.androidsdk.mediation.debug.MediationDebugRecorder
import ad.elo.androidsdk.mediation.tracking.UrlPingTracker

import android.content.Context
import android.os.Handler
import android.os.Looper

import java.lang.ref.WeakReference
import java.util.UUID
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Internal SDK state holder.
 *
 * - Stores application context, configuration, session ID, HTTP client,
 *   listener reference, and coroutine scope.
 * - Manages [WeakReference] to [EloAdListener].
 * - Tracks disabled state.
 * - `configure()` cancels the previous [CoroutineScope], creates a new one, and
 *   rebuilds the HTTP client.
 */
internal class EloState(
    private val deviceSignalsProvider: suspend (
        Context,
        AdConsent,
        DeviceGeoLocation?,
    ) -> DeviceSignals = { context, consent, geoLocation ->
        DeviceInfo.deviceSignals(
            context = context,
            consent = consent,
            geoLocation = geoLocation,
        )
    },
    private val geoLocationProviderFactory: (Context) -> DeviceGeoLocationProvider = { context ->
        DeviceGeoLocationProvider(context)
    },
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    // Guards compound updates to the fields below, such as teardown and rebuild, the preload slot
    // and generation, and the geolocation settings, so they change together.
    private val stateLock = Any()
    // Posts listener callbacks to the main thread when dispatch happens on a background thread.
    private val mainHandler = Handler(Looper.getMainLooper())

    // Fields are volatile so paths that read them without stateLock, such as loadAdInternal and
    // preloadAd, see the latest value written by configure or shutdown.
    @Volatile
    private var appContext: Context? = null
    @Volatile
    private var configuration: EloConfiguration? = null
    @Volatile
    private var sessionId: String = UUID.randomUUID().toString()
    @Volatile
    private var disabled: Boolean = false
    @Volatile
    private var listenerRef: WeakReference<EloAdListener>? = null
    @Volatile
    private var client: EloClient? = null
    @Volatile
    private var scope: CoroutineScope? = null
    @Volatile
    private var mediator: ParallelAuctionMediator? = null
    @Volatile
    private var registeredAdapters: List<AdNetworkAdapter> = emptyList()
    @Volatile
    private var preloadEntry: PreloadEntry? = null
    // Bumped by configure, shutdown and each preloadAd; a preload job stores its ad only if the
    // value is still the one it captured.
    @Volatile
    private var preloadGeneration: Long = 0
    @Volatile
    private var shareGeoLocation: Boolean = true
    // Starts at 2; configure copies it from the configuration, and shutdown restores 2.
    @Volatile
    private var geoLocationPrecision: Int? = 2
    @Volatile
    private var geoLocationProvider: DeviceGeoLocationProvider? = null
    private val debugRecorder = MediationDebugRecorder()
    internal val diagnosticsRecorder = DiagnosticsRecorder(now = now)

    // All three are set together in configure and nulled together in shutdown, so this is true
    // only between those calls.
    val isInitialized: Boolean
        get() = configuration != null && client != null && mediator != null

    val isDisabled: Boolean
        get() = disabled

    fun configure(
        context: Context,
        configuration: EloConfiguration,
        validationIssueCount: Int = 0,
    ) {
        // The whole teardown and rebuild runs under stateLock, so no concurrent preload or setter
        // sees a half-built state.
        synchronized(stateLock) {
            // Cancels in-flight loads, preloads and tracker pings launched on the old scope.
            this.scope?.cancel()
            // Invalidates any preload still running so that, on return, it releases its ad instead
            // of caching it.
            preloadGeneration += 1
            clearPreloadLocked()
            this.client?.close()
            // Each adapter's failure is caught and logged so one throwing adapter does not stop
            // the others from shutting down or the reconfigure from finishing.
            registeredAdapters.forEach { adapter ->
                try {
                    adapter.shutdown()
                } catch (cause: Throwable) {
                    EloLogger.warn("Adapter ${adapter.networkId} shutdown threw: ${cause.message}")
                }
            }
            debugRecorder.record(MediationDebugEvent.Reset)
            AdTrackingRegistry.reset()
            // Turns sharing off on the old provider before it is replaced, so it stops supplying
            // locations.
            geoLocationProvider?.setSharingEnabled(false)

            this.appContext = context.applicationContext
            this.configuration = configuration
            this.sessionId = UUID.randomUUID().toString()
            // Falls back to BASE_URL only when the configuration gives no baseUrl.
            val newClient = EloClient(
                baseUrl = configuration.baseUrl ?: BASE_URL,
                userAgent = DeviceInfo.userAgent(context.applicationContext),
            )
            this.client = newClient
            this.scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
            this.shareGeoLocation = configuration.shareGeoLocation
            this.geoLocationPrecision = configuration.geoLocationPrecision
            this.geoLocationProvider = geoLocationProviderFactory(context.applicationContext).also {
                it.setSharingEnabled(configuration.shareGeoLocation)
            }
            // The lambdas are evaluated per request, so later geolocation changes and
            // payload-capture toggles apply without reconfiguring.
            val eloAdapter = EloNetworkAdapter(
                client = newClient,
                publisherId = configuration.elo.publisherId,
                adUnitId = configuration.elo.adUnitId,
                sessionId = sessionId,
                deviceSignalsProvider = { ctx, consent ->
                    deviceSignalsProvider(ctx, consent, currentGeoLocation())
                },
                requestPayloadRecorder = RequestPayloadRecorder(diagnosticsRecorder),
                serverRequestIdRecorder = ServerRequestIdRecorder(diagnosticsRecorder),
                capturePayload = { capturePayloadEnabled },
            )
            // The first-party adapter is always listed first, followed by the host-supplied
            // adapters in their given order.
            val adapters = listOf<AdNetworkAdapter>(eloAdapter) + configuration.adapters
            registeredAdapters = adapters
            // Consent is read once here for the mediator; loadAd reads it again on each call.
            mediator = ParallelAuctionMediator(
                adapters = adapters,
                auctionTimeoutMs = EloAdsTuning.AUCTION_TIMEOUT_MS,
                context = context.applicationContext,
                consent = toAdConsent(
                    ConsentReader.read(context.applicationContext, configuration.coppa, configuration.tfua),
                ),
                onDebugEvent = debugRecorder::record,
            )
            debugRecorder.record(
                MediationDebugEvent.Configured(
                    adapterIds = adapters.map { it.networkId },
                    auctionTimeoutMillis = EloAdsTuning.AUCTION_TIMEOUT_MS,
                ),
            )
            // Diagnostics are not reset here, so history survives a reconfigure; only shutdown
            // clears it.
            diagnosticsRecorder.recordConfigured(
                publisherId = configuration.elo.publisherId,
                adUnitId = configuration.elo.adUnitId,
                adapterCount = adapters.size,
                validationIssueCount = validationIssueCount,
            )
        }
    }

    // Held weakly, so a listener the host no longer references is collected and its callbacks are
    // dropped silently.
    fun setListener(listener: EloAdListener?) {
        synchronized(stateLock) {
            listenerRef = listener?.let { WeakReference(it) }
        }
    }

    fun setShareGeoLocation(enabled: Boolean) {
        // The flag is set under the lock, but the provider is updated after the lock is released,
        // so stateLock is not held during the provider call.
        val providerToUpdate = synchronized(stateLock) {
            shareGeoLocation = enabled
            geoLocationProvider
        }
        providerToUpdate?.setSharingEnabled(enabled)
    }

    fun isSharingGeoLocation(): Boolean = synchronized(stateLock) { shareGeoLocation }

    @Volatile
    private var capturePayloadEnabled: Boolean = false

    /**
     * Enables capture of the serialized request payload by the first-party
     * Elo ad network adapter. Off by default.
     */
    fun setRequestPayloadCaptureEnabled(enabled: Boolean) {
        capturePayloadEnabled = enabled
    }

    fun isRequestPayloadCaptureEnabled(): Boolean = capturePayloadEnabled

    // Reads the provider, flag and precision in one locked snapshot so they are consistent with
    // each other, and returns null when sharing is off or there is no provider.
    private fun currentGeoLocation(): DeviceGeoLocation? {
        val (provider, enabled, precision) = synchronized(stateLock) {
            Triple(geoLocationProvider, shareGeoLocation, geoLocationPrecision)
        }
        if (!enabled) return null

        // Precision may be null and is passed through as is.
        return provider?.currentGeoLocation(precision)
    }

    fun hasListener(): Boolean = synchronized(stateLock) { listenerRef?.get() != null }

    fun setDisabled(value: Boolean) {
        synchronized(stateLock) {
            disabled = value
        }
    }

    // ------------------------------------------------------------------
    // loadAd
    // ------------------------------------------------------------------

    suspend fun loadAd(
        messages: List<ChatMessage>,
        contextObjects: List<ContextObject>,
        displayPosition: AdDisplayPosition?,
    ): AdResult = loadAdInternal(
        messages = messages,
        contextObjects = contextObjects,
        displayPosition = displayPosition,
        dispatchCallbacks = true,
        allowPreloadCache = true,
        consentOverride = null,
    )

    // The public loadAd and the preload job share this path; the flags decide whether listeners
    // are called, whether the cache is consulted, and which consent is used.
    private suspend fun loadAdInternal(
        messages: List<ChatMessage>,
        contextObjects: List<ContextObject>,
        displayPosition: AdDisplayPosition?,
        dispatchCallbacks: Boolean,
        allowPreloadCache: Boolean,
        consentOverride: AdConsent?,
    ): AdResult {
        val operationId = UUID.randomUUID().toString()
        val startedAt = now()
        // A disabled session is recorded in diagnostics, but the not-configured returns below
        // record nothing.
        if (disabled) {
            recordLoadAdOperation(
                operationId = operationId,
                messages = messages,
                contextObjects = contextObjects,
                startedAt = startedAt,
                outcome = EloDiagnosticsEntry.Outcome.NoFill(NoFillReason.SessionDisabled),
            )
            return AdResult.NoFill(NoFillReason.SessionDisabled)
        }
        val cfg = configuration ?: return AdResult.NoFill(NoFillReason.NotConfigured)
        val ctx = appContext ?: return AdResult.NoFill(NoFillReason.NotConfigured)
        val mediatorInstance = mediator ?: return AdResult.NoFill(NoFillReason.NotConfigured)

        // Only the most recent messages are sent and used in the cache key. With a limit of 10 and
        // 15 messages, messages 6 through 15 are kept; diagnostics still count all 15.
        val msgs = messages.takeLast(EloAdsTuning.MAX_MESSAGES_CONTEXT)
        // A preload passes the consent it keyed on, so its request matches the cache key that a
        // later loadAd builds.
        val consent = consentOverride ?: toAdConsent(
            ConsentReader.read(ctx, cfg.coppa, cfg.tfua),
        )
        // Data-class equality compares the lists element by element and includes consent, so a
        // consent change makes the cache miss.
        val cacheKey = PreloadKey(
            messages = msgs,
            contextObjects = contextObjects,
            displayPosition = displayPosition,
            consent = consent,
        )

        if (allowPreloadCache) {
            // The slot is checked and emptied atomically, so one preloaded ad is handed to at most
            // one loadAd.
            val cached = synchronized(stateLock) {
                val entry = preloadEntry
                if (entry != null && entry.key == cacheKey) {
                    // Expiry is inclusive: with expiresAtEpochMs 1000 and now() 1000, the entry is
                    // dropped and its resources released rather than served.
                    if (entry.expiresAtEpochMs <= now()) {
                        clearPreloadLocked()
                        null
                    } else {
                        // The entry is removed without releasing its resources, because its ad is
                        // returned to the caller.
                        preloadEntry = null
                        entry
                    }
                } else {
                    null
                }
            }
            // A cache hit records a Loaded outcome and notifies the listener just as a fresh load
            // does.
            if (cached != null) {
                recordLoadAdOperation(
                    operationId = operationId,
                    messages = messages,
                    contextObjects = contextObjects,
                    startedAt = startedAt,
                    outcome = EloDiagnosticsEntry.Outcome.Loaded(
                        networkId = cached.networkId,
                        eCpm = cached.eCpm,
                    ),
                )
                if (dispatchCallbacks) {
                    dispatchLoad(cached.ad)
                }
                return AdResult.Loaded(
                    ad = cached.ad,
                    eCpm = cached.eCpm,
                    networkId = cached.networkId,
                )
            }
        }

        val request = AdBidRequest(
            messages = msgs,
            contextObjects = contextObjects,
            adUnitId = cfg.elo.adUnitId,
            consent = consent,
            timeoutMs = EloAdsTuning.AUCTION_TIMEOUT_MS,
            displayPosition = displayPosition,
        )

        val result = try {
            // The mediator runs with a DiagnosticsOperation carrying this operationId in its
            // coroutine context.
            withContext(DiagnosticsOperation(operationId)) {
                mediatorInstance.loadAd(request)
            }
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (t: Throwable) {
            EloLogger.error("loadAd failed", t)
            // Any other throwable becomes an EloError, is recorded, is reported to the listener if
            // allowed, and is returned as AdResult.Error instead of being thrown.
            val error = classifyError(t)
            recordLoadAdOperation(
                operationId = operationId,
                messages = messages,
                contextObjects = contextObjects,
                startedAt = startedAt,
                outcome = EloDiagnosticsEntry.Outcome.Error(diagnosticsErrorCategory(error)),
            )
            if (dispatchCallbacks) dispatchFail(error)
            return AdResult.Error(error)
        }

        when (result) {
            is AdResult.Loaded -> {
                EloLogger.debug("Ad loaded: adId=${result.ad.id}, networkId=${result.networkId}, eCpm=${result.eCpm}")
                recordLoadAdOperation(
                    operationId = operationId,
                    messages = messages,
                    contextObjects = contextObjects,
                    startedAt = startedAt,
                    outcome = EloDiagnosticsEntry.Outcome.Loaded(
                        networkId = result.networkId,
                        eCpm = result.eCpm,
                    ),
                )
                if (dispatchCallbacks) dispatchLoad(result.ad)
            }
            is AdResult.NoFill -> {
                // No-fill is only logged and recorded; no listener callback exists for it here.
                EloLogger.debug("Ad no-fill: reason=${result.reason}")
                recordLoadAdOperation(
                    operationId = operationId,
                    messages = messages,
                    contextObjects = contextObjects,
                    startedAt = startedAt,
                    outcome = EloDiagnosticsEntry.Outcome.NoFill(result.reason),
                )
            }
            is AdResult.Error -> {
                recordLoadAdOperation(
                    operationId = operationId,
                    messages = messages,
                    contextObjects = contextObjects,
                    startedAt = startedAt,
                    outcome = EloDiagnosticsEntry.Outcome.Error(
                        diagnosticsErrorCategory(result.error),
                    ),
                )
                if (dispatchCallbacks) dispatchFail(result.error)
            }
        }
        return result
    }

    fun preloadAd(
        messages: List<ChatMessage>,
        contextObjects: List<ContextObject>,
        displayPosition: AdDisplayPosition?,
    ): Job? {
        // Returns null when not configured, so callers get no Job to join. The ad goes only to the
        // cache, where a later loadAd takes it, so the Job hands out no ad.
        val scope = this.scope ?: return null
        val cfg = configuration ?: return null
        val ctx = appContext ?: return null

        // Consent is read once and reused for both the key and the request, so the stored key
        // matches what the request used.
        val consent = toAdConsent(ConsentReader.read(ctx, cfg.coppa, cfg.tfua))
        val key = PreloadKey(
            messages = messages.takeLast(EloAdsTuning.MAX_MESSAGES_CONTEXT),
            contextObjects = contextObjects,
            displayPosition = displayPosition,
            consent = consent,
        )
        // Bumping the generation and clearing the slot together means a newer preload always wins:
        // an older job finishing later sees a different generation.
        val generation = synchronized(stateLock) {
            preloadGeneration += 1
            clearPreloadLocked()
            preloadGeneration
        }

        // Callbacks are suppressed and the cache is skipped so a preload neither notifies the
        // listener nor consumes the slot.
        return scope.launch {
            val result = loadAdInternal(
                messages = messages,
                contextObjects = contextObjects,
                displayPosition = displayPosition,
                dispatchCallbacks = false,
                allowPreloadCache = false,
                consentOverride = consent,
            )
            if (result is AdResult.Loaded) {
                synchronized(stateLock) {
                    // Example: preload A captures generation 5, then preload B bumps it to 6; when
                    // A finishes, 5 != 6, so A releases its ad and B's result is the one kept.
                    if (generation == preloadGeneration) {
                        // Clears any entry still present before storing, releasing that entry's
                        // ad.
                        clearPreloadLocked()
                        preloadEntry = PreloadEntry(
                            key = key,
                            ad = result.ad,
                            eCpm = result.eCpm,
                            networkId = result.networkId,
                            // Preloaded ads stay valid for five minutes.
                            expiresAtEpochMs = now() + EloAdsTuning.PRELOAD_CACHE_TTL_MS,
                        )
                    } else {
                        result.ad.releaseResources()
                    }
                }
            }
        }
    }

    fun mediationDebugSnapshot(): EloMediationDebugSnapshot = debugRecorder.currentSnapshot()

    fun diagnosticsSnapshot(): EloDiagnosticsSnapshot =
        diagnosticsRecorder.snapshot(sdkVersion = DeviceInfo.SDK_VERSION)

    // ------------------------------------------------------------------
    // Listener dispatch (main-thread)
    // ------------------------------------------------------------------

    fun dispatchLoad(ad: EloAd) {
        // Each dispatch goes through onMain, so it is a no-op when no listener is set or the
        // listener has been collected.
        onMain { it.onAdDidLoad(ad) }
    }

    fun dispatchFail(error: EloError) {
        onMain { it.onAdDidFail(error) }
    }

    fun dispatchImpression(ad: EloAd) {
        onMain { it.onAdDidTrackImpression(ad) }
    }

    fun dispatchClick(ad: EloAd) {
        onMain { it.onAdDidReceiveClick(ad) }
    }

    // ------------------------------------------------------------------
    // Tracking
    // ------------------------------------------------------------------

    /**
     * Fires the render tracker on the SDK scope. Failures are recorded in
     * diagnostics and not propagated to the host app.
     */
    fun trackRender(ad: EloAd) {
        // The render tracker runs asynchronously, and this method returns before the ping
        // completes.
        EloLogger.debug("Tracking render: adId=${ad.id}")
        fireTracker(ad, EloTrackingDiagnosticsEntry.Event.RENDER) { ad.tracker.trackRender() }
    }

    /**
     * Fires the impression tracker and dispatches the listener callback on the
     * main thread.
     */
    fun trackImpression(ad: EloAd) {
        EloLogger.debug("Tracking impression: adId=${ad.id}")
        // The listener is told right away, not after delivery, and is told even if the tracker
        // later fails or is skipped because no scope exists.
        fireTracker(ad, EloTrackingDiagnosticsEntry.Event.IMPRESSION) { ad.tracker.trackImpression() }
        dispatchImpression(ad)
    }

    /**
     * Fires the click tracker and dispatches the listener callback on the
     * main thread. This method does not deduplicate clicks.
     */
    fun trackClick(ad: EloAd) {
        EloLogger.debug("Tracking click: adId=${ad.id}")
        // URL-ping click trackers are not fired here; the attempt is recorded
        // as unobservable.
        if (ad.tracker is UrlPingTracker) {
            val token = diagnosticsRecorder.recordTrackingAttempt(
                adId = ad.id,
                event = EloTrackingDiagnosticsEntry.Event.CLICK,
                serverRequestId = ad.serverRequestId,
            )
            diagnosticsRecorder.completeTracking(
                token = token,
                outcome = EloTrackingDiagnosticsEntry.Outcome.Unobservable,
            )
        } else {
            fireTracker(ad, EloTrackingDiagnosticsEntry.Event.CLICK) { ad.tracker.trackClick() }
        }
        dispatchClick(ad)
    }

    // ------------------------------------------------------------------
    // Shutdown
    // ------------------------------------------------------------------

    fun shutdown() {
        // Mirrors configure's teardown, but leaves the state unconfigured instead of rebuilding
        // it.
        synchronized(stateLock) {
            scope?.cancel()
            preloadGeneration += 1
            clearPreloadLocked()
            client?.close()
            registeredAdapters.forEach { adapter ->
                try {
                    adapter.shutdown()
                } catch (cause: Throwable) {
                    EloLogger.warn("Adapter ${adapter.networkId} shutdown threw: ${cause.message}")
                }
            }
            // Geolocation settings go back to their initial defaults so the next configure starts
            // from a known state.
            geoLocationProvider?.setSharingEnabled(false)
            geoLocationProvider = null
            shareGeoLocation = true
            geoLocationPrecision = 2
            scope = null
            client = null
            configuration = null
            mediator = null
            registeredAdapters = emptyList()
            // Unlike configure, shutdown also drops the listener, clears the disabled flag and
            // resets diagnostics.
            listenerRef = null
            disabled = false
            debugRecorder.record(MediationDebugEvent.Reset)
            diagnosticsRecorder.reset()
            AdTrackingRegistry.reset()
        }
    }

    // Returns without recording anything when there is no scope, that is, before configure or
    // after shutdown.
    private fun fireTracker(
        ad: EloAd,
        event: EloTrackingDiagnosticsEntry.Event,
        block: suspend () -> Unit,
    ) {
        val sc = scope ?: return
        // The attempt is recorded before launch, so it appears in diagnostics even if the
        // coroutine is cancelled before it runs.
        val token = diagnosticsRecorder.recordTrackingAttempt(
            adId = ad.id,
            event = event,
            serverRequestId = ad.serverRequestId,
        )
        sc.launch {
            try {
                block()
                diagnosticsRecorder.completeTracking(
                    token = token,
                    outcome = EloTrackingDiagnosticsEntry.Outcome.Delivered,
                )
            } catch (cancellation: CancellationException) {
                diagnosticsRecorder.completeTracking(
                    token = token,
                    outcome = EloTrackingDiagnosticsEntry.Outcome.Failed(
                        EloTrackingDiagnosticsEntry.FailureCategory.Cancelled,
                    ),
                )
                throw cancellation
            } catch (t: Throwable) {
                diagnosticsRecorder.completeTracking(
                    token = token,
                    outcome = EloTrackingDiagnosticsEntry.Outcome.Failed(
                        trackingFailureCategory(t),
                    ),
                )
            }
        }
    }

    // Order matters: TimeoutCancellationException is a CancellationException, so it must be
    // matched before the general cancellation branch.
    private fun classifyError(t: Throwable): EloError = when (t) {
        is EloError -> t
        is TimeoutCancellationException -> EloError.Timeout
        is CancellationException -> EloError.Cancelled
        else -> EloError.NetworkError(t)
    }

    // Network, timeout and server errors map to Network, decoding errors map to Decoding, and
    // every other EloError maps to InternalState.
    private fun diagnosticsErrorCategory(error: EloError): EloDiagnosticsEntry.ErrorCategory =
        when (error) {
            is EloError.NetworkError, is EloError.Timeout, is EloError.ServerError ->
                EloDiagnosticsEntry.ErrorCategory.Network
            is EloError.DecodingError -> EloDiagnosticsEntry.ErrorCategory.Decoding
            else -> EloDiagnosticsEntry.ErrorCategory.InternalState
        }

    // A ServerError keeps its HTTP status code; any other throwable maps to Network.
    internal fun trackingFailureCategory(t: Throwable): EloTrackingDiagnosticsEntry.FailureCategory =
        when (t) {
            is EloError.ServerError ->
                EloTrackingDiagnosticsEntry.FailureCategory.HttpStatus(t.statusCode)
            else -> EloTrackingDiagnosticsEntry.FailureCategory.Network
        }

    private fun onMain(block: (EloAdListener) -> Unit) {
        // The listener is read under the lock, and the posted block holds it strongly until it
        // runs.
        val listener = synchronized(stateLock) { listenerRef?.get() } ?: return
        // On the main thread the callback runs synchronously, inside the caller's call; from other
        // threads it is posted and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block(listener)
        } else {
            mainHandler.post { block(listener) }
        }
    }

    // Must be called while holding stateLock. Releases the dropped ad's resources, so callers that
    // hand the ad out must null the slot themselves instead.
    private fun clearPreloadLocked() {
        val entry = preloadEntry ?: return
        preloadEntry = null
        entry.ad.releaseResources()
    }

    private fun recordLoadAdOperation(
        operationId: String,
        messages: List<ChatMessage>,
        contextObjects: List<ContextObject>,
        startedAt: Long,
        outcome: EloDiagnosticsEntry.Outcome,
    ) {
        // Latency covers the time from entry into loadAdInternal to the moment the outcome is
        // recorded, including any cache lookup.
        diagnosticsRecorder.recordOperation(
            operationId = operationId,
            messageCount = messages.size,
            contextCount = contextObjects.size,
            latencyMs = now() - startedAt,
            outcome = outcome,
        )
    }

    // The single cached preload, which is valid until expiresAtEpochMs and is served only to a
    // loadAd with an equal key.
    private data class PreloadEntry(
        val key: PreloadKey,
        val ad: EloAd,
        val eCpm: Double,
        val networkId: String,
        val expiresAtEpochMs: Long,
    )

    // Data-class equality over truncated messages, context objects, position and consent decides
    // whether a loadAd may take the cached ad.
    private data class PreloadKey(
        val messages: List<ChatMessage>,
        val contextObjects: List<ContextObject>,
        val displayPosition: AdDisplayPosition?,
        val consent: AdConsent,
    )

    private companion object {
        /**
         * Used as the client base URL whenever configuration.baseUrl is null.
         */
        @Deprecated("Overridden by EloConfiguration.baseUrl when set")
        const val BASE_URL: String = "https://api.adservice.example/v1/"
    }
}
