/*
 * Robolectric tests of the HTTP path. Requests and pings that Elo sends to a StandInAdServer or
 * MockWebServer are checked for the Base64 JSON X-Elo-State header, the user agent, and the body's
 * messages, consent and device fields. The tests also cover diagnostics export and payload
 * capture, EloClient's mapping of offer types and failures to EloError, and VisitorId storage in
 * shared preferences. Teardown shuts Elo down and turns capture off so neither carries into the
 * next test.
 */
package ad.elo.androidsdk.internal

import ad.elo.androidsdk.AdResult
import ad.elo.androidsdk.ChatMessage
import ad.elo.androidsdk.ChatMessage.Role.Assistant
import ad.elo.androidsdk.ChatMessage.Role.User
import ad.elo.androidsdk.ColdStart
import ad.elo.androidsdk.Elo
import ad.elo.androidsdk.EloConfiguration
import ad.elo.androidsdk.EloError
import ad.elo.androidsdk.EloNetworkConfiguration
import ad.elo.androidsdk.NoFillReason
import ad.elo.androidsdk.internal.device.DeviceInfo
import ad.elo.standin.StandInAdServer
import android.content.Context
import com.squareup.moshi.Moshi
import java.util.Base64
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NetworkTest {
    private val app = RuntimeEnvironment.getApplication()
    private val stand = StandInAdServer()
    private val mock = MockWebServer()
    private val msgs = listOf(ChatMessage(User, "secret question"), ChatMessage(Assistant, "secret answer"))
    /**
     * A visitor id is "anon_" followed by 36 hex digits and dashes, the length of a textual UUID.
     */
    private val uuid = Regex("anon_[0-9a-f-]{36}")

    @Before
    fun warmUp() = ColdStart.warmUp()

    @After
    fun tearDown() {
        Elo.shutdown()
        Elo.setRequestPayloadCaptureEnabled(false)
        stand.close()
        mock.shutdown()
    }

    /**
     * Configures with coppa on for every call, so each load starts from this configuration.
     */
    private fun load(url: String = stand.baseUrl) = runBlocking {
        Elo.configure(app, EloConfiguration(EloNetworkConfiguration("pub-1", "unit-1"), coppa = true, baseUrl = url))
        Elo.loadAd(msgs)
    }

    @Suppress("UNCHECKED_CAST")
    private fun state(header: String?): Map<String, Any?> =
        Moshi.Builder().build().adapter(Map::class.java).fromJson(String(Base64.getDecoder().decode(header))) as Map<String, Any?>

    private fun export() = Elo.diagnosticsSnapshot().asExportableText()

    /**
     * Checks every 20 ms and fails the test once 5 s pass without cond holding.
     */
    private fun waitFor(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!cond()) {
            assertTrue(System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    private fun ad(offer: String, url: String = "http://x/") =
        """{"request_id":"req-42","ad":{"ad_id":"a1","title":"t","click_url":"${url}c","render_url":"${url}r","impression_url":"${url}i","offer_type":$offer}}"""

    @Test
    fun loadAdSendsStateHeaderUserAgentMessagesConsentAndDevice() {
        assertTrue(load() is AdResult.Loaded)
        val req = stand.adRequests().single()
        val st = state(req.header("X-Elo-State"))
        assertTrue(uuid.matches(st["visitor_id"] as String))
        assertEquals(VisitorId.getStoredOrCreate(app), st["visitor_id"])
        assertEquals(listOf("pub-1", "unit-1"), listOf(st["publisher_id"], st["ad_unit_id"]))
        assertTrue((st["session_id"] as String).isNotEmpty())
        assertEquals(DeviceInfo.userAgent(app), req.header("User-Agent"))
        assertTrue(req.header("User-Agent")!!.startsWith("EloAndroidSDK/"))
        val body = req.json()
        assertEquals(st["session_id"], body["session_id"])
        assertEquals(
            listOf(mapOf("role" to "user", "content" to "secret question"), mapOf("role" to "assistant", "content" to "secret answer")),
            body["messages"],
        )
        // coppa is sent as the number 1 and read back as 1.0.
        assertEquals(1.0, (body["consent"] as Map<*, *>)["coppa"])
        assertTrue(body["device"] is Map<*, *>)
    }

    @Test
    fun renderAndImpressionArePingedWithStateAndClickIsUnobservable() {
        val ad = (load() as AdResult.Loaded).ad
        Elo.trackClick(ad)
        Elo.trackRender(ad)
        Elo.trackImpression(ad)
        // Only render and impression are delivered; the click cannot be observed, so it is
        // exported as unobservable and sends no ping.
        waitFor { Regex("delivered").findAll(export()).count() == 2 }
        assertTrue(export().contains("click • unobservable"))
        val pings = stand.pings()
        assertEquals(setOf("/v1/events/render/${ad.id}", "/v1/events/impression/${ad.id}"), pings.map { it.path }.toSet())
        val visitor = state(stand.adRequests().single().header("X-Elo-State"))["visitor_id"]
        pings.forEach { assertEquals(visitor, state(it.header("X-Elo-State"))["visitor_id"]) }
        // Three requests in all: the ad request and the two pings.
        assertEquals(3, stand.requests.size)
    }

    @Test
    fun captureRecordsRedactedPayloadAndServerRequestId() {
        load()
        // Capture is off by default, so the first load stores no payload.
        assertNull(Elo.diagnosticsSnapshot().entries.first().requestPayloadJson)
        Elo.setRequestPayloadCaptureEnabled(true)
        val ad = (runBlocking { Elo.loadAd(msgs) } as AdResult.Loaded).ad
        val entry = Elo.diagnosticsSnapshot().entries.first()
        val payload = entry.requestPayloadJson!!
        assertTrue(Regex("\"role\": \"user\".*\"role\": \"assistant\"", RegexOption.DOT_MATCHES_ALL).containsMatchIn(payload))
        assertTrue(payload.contains("\"message_count\": 2"))
        // The captured payload keeps roles and the message count but not the message text.
        assertFalse(payload.contains("secret"))
        assertEquals(ad.serverRequestId, entry.serverRequestId)
        assertTrue(entry.serverRequestId!!.length == 36)
    }

    @Test
    fun serverFailuresThroughElo() {
        mock.enqueue(MockResponse().setResponseCode(500))
        // A 500 through Elo becomes NoFill with NetworkError; the next queued body then loads from
        // the same server and carries its request id.
        assertEquals(AdResult.NoFill(NoFillReason.NetworkError), load(mock.url("/").toString()))
        mock.enqueue(MockResponse().setBody(ad("\"Hologram\"", mock.url("/").toString())))
        val ad = (runBlocking { Elo.loadAd(msgs) } as AdResult.Loaded).ad
        assertEquals("req-42", ad.serverRequestId)
        mock.enqueue(MockResponse().setResponseCode(404))
        // The render ping receives the queued 404, and diagnostics export the failed status.
        Elo.trackRender(ad)
        waitFor { export().contains("render • failed(HttpStatus(code=404))") }
    }

    @Test
    fun clientMapsOfferTypesAndFailures() = runBlocking {
        val client = EloClient(mock.url("/").toString(), "ua")
        val body = AdRequest("p", "u", "s", "v", emptyList())
        suspend fun fails(response: MockResponse, call: suspend () -> Unit = { client.requestAd(body, null) }): Throwable {
            mock.enqueue(response)
            return runCatching { call() }.exceptionOrNull()!!
        }
        // Only the exact string "Service" maps; lower case, a number or an object gives a null
        // offerType instead of an error.
        listOf("\"Service\"" to OfferType.Service, "\"service\"" to null, "7" to null, "{\"a\":1}" to null).forEach { (raw, want) ->
            mock.enqueue(MockResponse().setBody(ad(raw)))
            assertEquals(want, client.requestAd(body, "h").ad!!.offerType)
        }
        assertEquals(EloError.ServerError(500, "boom"), fails(MockResponse().setResponseCode(500).setBody("boom")))
        assertTrue(fails(MockResponse().setBody("not json")) is EloError.DecodingError)
        // An empty 200 body is also a DecodingError.
        assertTrue(fails(MockResponse()) is EloError.DecodingError)
        // pingUrl reports a 404 as a ServerError carrying that status code.
        assertEquals(404, (fails(MockResponse().setResponseCode(404)) { client.pingUrl(mock.url("/p").toString(), "h") } as EloError.ServerError).statusCode)
        client.close()
        val closed = mock.url("/").toString()
        mock.shutdown()
        // With the server shut down the connection fails, which gives NetworkError.
        assertTrue(runCatching { EloClient(closed, "ua").requestAd(body, null) }.exceptionOrNull() is EloError.NetworkError)
    }

    @Test
    fun visitorIdKeepsValidStoredIdAndReplacesInvalidOnes() {
        val prefs = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val valid = "anon_" + java.util.UUID.randomUUID()
        prefs.edit().putString(KEY_VISITOR_ID, valid).commit()
        assertEquals(valid, VisitorId.getStoredOrCreate(app))
        // A malformed UUID and a UUID without the anon_ prefix are each replaced by a fresh id,
        // which is written back to preferences.
        listOf("anon_not-a-uuid", valid.removePrefix("anon_")).forEach {
            prefs.edit().putString(KEY_VISITOR_ID, it).commit()
            val fresh = VisitorId.getStoredOrCreate(app)
            assertTrue(uuid.matches(fresh))
            assertEquals(fresh, prefs.getString(KEY_VISITOR_ID, null))
        }
    }
}
