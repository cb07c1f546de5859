/*
 * Turns a mediation bid request into an Elo ad-server request and turns the reply into a bid that
 * carries a renderable ad. start must run before bid, because bid reads the application context
 * that start stores to get the visitor id and device signals. bid builds the request body and
 * sends it through the client. If a diagnostics operation is attached to the calling coroutine,
 * bid also records a redacted copy of the body and the server request id against it. The returned
 * creative is wrapped with a URL ping tracker and its eCPM is clamped. Failures other than
 * cancellation are translated into AdAdapterError values.
 */
package ad.elo.androidsdk.mediation.adapters

import ad.elo.androidsdk.EloAd
import ad.elo.androidsdk.EloError
import ad.elo.androidsdk.diagnostics.DiagnosticsOperation
import ad.elo.androidsdk.internal.AdRequest
import ad.elo.androidsdk.internal.ApiChatMessage
import ad.elo.androidsdk.internal.ApiContextObject
import ad.elo.androidsdk.internal.ConsentSignals
import ad.elo.androidsdk.internal.DeviceSignals
import ad.elo.androidsdk.internal.EloClient
import ad.elo.androidsdk.internal.StateHeader
import ad.elo.androidsdk.internal.VisitorId
import ad.elo.androidsdk.internal.device.DeviceInfo
import ad.elo.androidsdk.mediation.AdAdapterError
import ad.elo.androidsdk.mediation.AdBid
import ad.elo.androidsdk.mediation.AdBidRequest
import ad.elo.androidsdk.mediation.AdConsent
import ad.elo.androidsdk.mediation.AdNetworkAdapter
import ad.elo.androidsdk.mediation.ParallelAuctionMediator
import ad.elo.androidsdk.mediation.tracking.UrlPingTracker

import android.content.Context

import com.squareup.moshi.Moshi

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlin.coroutines.coroutineContext

/**
 * [AdNetworkAdapter] that requests ads from the Elo ad server.
 *
 * @param publisherId Elo-assigned publisher identifier.
 * @param adUnitId    Identifier for this specific ad placement.
 * @param sessionId   Host-app session id.
 */
class EloNetworkAdapter(
    override val networkId: String = ParallelAuctionMediator.FIRST_PARTY_NETWORK_ID,
    private val client: EloClient,
    private val publisherId: String,
    private val adUnitId: String,
    private val sessionId: String,
    private val visitorIdProvider: suspend (Context) -> String = { ctx ->
        VisitorId.get(ctx.applicationContext)
    },
    private val deviceSignalsProvider: suspend (Context, AdConsent) -> DeviceSignals = { ctx, consent ->
        DeviceInfo.deviceSignals(ctx, consent, geoLocation = null)
    },
    private val requestPayloadRecorder: (String, String) -> Unit = { _, _ -> },
    private val serverRequestIdRecorder: (String, String) -> Unit = { _, _ -> },
    private val capturePayload: () -> Boolean = { false },
) : AdNetworkAdapter {

    // This stays null until start runs, and bid throws NotStarted while it is null.
    private var appContext: Context? = null

    override suspend fun start(context: Context, consent: AdConsent) {
        // Only the application context is kept. The consent passed here is not stored, because bid
        // uses the consent carried by each request.
        appContext = context.applicationContext
    }

    override suspend fun bid(request: AdBidRequest): AdBid? {
        // This check sits outside the try, so NotStarted reaches the caller directly.
        val ctx = appContext ?: throw AdAdapterError.NotStarted

        return try {
            val visitorId = visitorIdProvider(ctx)
            val device = deviceSignalsProvider(ctx, request.consent)

            val body = AdRequest(
                publisherId = publisherId,
                adUnitId = adUnitId,
                sessionId = sessionId,
                visitorId = visitorId,
                messages = request.messages.map {
                    // The role enum name is lowercased, so USER becomes "user".
                    ApiChatMessage(role = it.role.name.lowercase(), content = it.content)
                },
                context = request.contextObjects.takeIf { it.isNotEmpty() }?.map {
                    ApiContextObject(type = it.type, description = it.description)
                },
                displayPosition = request.displayPosition?.rawValue,
                consent = request.consent.toSignals(),
                device = device,
            )

            // Without an operation in the coroutine context, neither the payload nor the server
            // request id is recorded.
            val currentOperation = coroutineContext[DiagnosticsOperation.Key]
            if (capturePayload() && currentOperation != null) {
                // runCatching keeps a failing recorder or payload serialization from failing the
                // bid.
                runCatching {
                    requestPayloadRecorder(currentOperation.operationId, redactedDiagnosticsPayload(body))
                }
            }

            // Re-encoded on every use, for the ad request and for each tracking ping.
            val stateHeader = { StateHeader.encode(visitorId, sessionId, publisherId, adUnitId) }
            val response = client.requestAd(body, stateHeader())
            currentOperation?.let {
                runCatching { serverRequestIdRecorder(it.operationId, response.requestId) }
            }
            // A response without a creative yields no bid, returning null instead of an error.
            val creative = response.ad ?: return null

            val tracker = UrlPingTracker(
                renderUrl = creative.renderUrl,
                impressionUrl = creative.impressionUrl,
                pinger = { url -> client.pingUrl(url, stateHeader()) },
            )

            val ad = EloAd(
                id = creative.id,
                title = creative.title,
                description = creative.description,
                imageUrl = creative.imageUrl,
                clickUrl = creative.clickUrl,
                tracker = tracker,
                serverRequestId = response.requestId,
            )
            // The eCPM is clamped to a finite, non-negative value. NaN or infinity becomes 0.0,
            // -2.5 becomes 0.0, a missing value becomes 0.0, and 1.75 stays 1.75.
            val safeEcpm = response.ecpm?.let { value ->
                when {
                    !value.isFinite() -> 0.0
                    value < 0.0 -> 0.0
                    else -> value
                }
            } ?: 0.0
            AdBid(eCpm = safeEcpm, ad = ad, networkId = networkId)
        } catch (cancel: CancellationException) {
            throw cancel
        } catch (t: Throwable) {
            throw t.map()
        }
    }

    // The EloError branches are checked before the IOException branch. For example, a ServerError
    // with status 503 and no description becomes Network("HTTP 503: Unknown"). Anything unmatched
    // becomes Underlying with its message, or with its class simple name if the message is null.
    private fun Throwable.map(): AdAdapterError = when (this) {
        is AdAdapterError -> this
        is EloError.NetworkError -> AdAdapterError.Network(throwable.message ?: "I/O error")
        is EloError.ServerError -> AdAdapterError.Network("HTTP $statusCode: ${description ?: "Unknown"}")
        is EloError.DecodingError -> AdAdapterError.InvalidCreative(detail)
        is EloError.Timeout -> AdAdapterError.Timeout
        is EloError.NotConfigured -> AdAdapterError.InvalidConfiguration("Elo SDK is not configured")
        is IOException -> AdAdapterError.Network(message ?: "I/O error")
        else -> AdAdapterError.Underlying(message ?: this::class.java.simpleName)
    }

    // Booleans become 1 or 0. A null gdprApplies stays null, so "not known" is kept apart from 0.
    private fun AdConsent.toSignals(): ConsentSignals = ConsentSignals(
        coppa = if (coppa) 1 else 0,
        tfua = if (tfua) 1 else 0,
        gdpr = gdprApplies?.let { if (it) 1 else 0 },
        tcf = tcfString,
        addtlConsent = addtlConsent,
        gppString = gppString,
        gppSid = gppSid,
    )

    private companion object {
        private val diagnosticsMoshi = Moshi.Builder().build()

        // The copy drops message content and context descriptions and keeps only roles, types and
        // counts. A count is 0 when its list is null. The ids, consent and device signals are
        // copied as they are.
        private fun redactedDiagnosticsPayload(body: AdRequest): String {
            val payload = DiagnosticsAdRequestPayload(
                publisherId = body.publisherId,
                adUnitId = body.adUnitId,
                sessionId = body.sessionId,
                visitorId = body.visitorId,
                messageCount = body.messages?.size ?: 0,
                messages = body.messages?.map { DiagnosticsMessage(role = it.role) },
                contextCount = body.context?.size ?: 0,
                context = body.context?.map { DiagnosticsContextObject(type = it.type) },
                displayPosition = body.displayPosition,
                consent = body.consent,
                device = body.device,
            )
            // The JSON is pretty-printed with a two-space indent.
            return diagnosticsMoshi.adapter(DiagnosticsAdRequestPayload::class.java).indent("  ").toJson(payload)
        }
    }
}
