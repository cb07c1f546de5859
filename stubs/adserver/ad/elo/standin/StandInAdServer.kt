/*
 * Stand-in ad server for the example and the tests: the real ad service is not rebuilt here. It
 * runs on okhttp's MockWebServer on this machine's loopback, on a port the host picks.
 * POST .../ad/request answers a fresh request_id and, when the request holds messages, an ad built
 * from the conversation with render and impression URLs pointing back here; event pings get 200.
 * Every request it got is kept for the caller to read.
 */
package ad.elo.standin

import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

import java.net.InetAddress
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class StandInAdServer : AutoCloseable {
    /** What the server got: path, headers and body text. */
    class Received(val path: String, val headers: Map<String, String>, val body: String) {
        fun header(name: String): String? = headers.entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value

        /** The body as a JSON object. */
        @Suppress("UNCHECKED_CAST")
        fun json(): Map<String, Any?> = jsonAdapter.fromJson(body) as Map<String, Any?>
    }

    private val server = MockWebServer()
    val requests: MutableList<Received> = CopyOnWriteArrayList()

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val received = Received(
                    path = request.path.orEmpty(),
                    headers = request.headers.associate { it.first to it.second },
                    body = request.body.readUtf8(),
                )
                requests += received
                return if (received.path.endsWith("/ad/request")) answerAdRequest(received) else MockResponse()
            }
        }
        server.start(InetAddress.getLoopbackAddress(), 0)
    }

    /** Base URL for EloConfiguration.baseUrl, ending in a slash. */
    val baseUrl: String get() = server.url("/v1/").toString()

    fun adRequests(): List<Received> = requests.filter { it.path.endsWith("/ad/request") }

    fun pings(): List<Received> = requests.filter { it.path.startsWith("/v1/events/") }

    private fun answerAdRequest(received: Received): MockResponse {
        val requestId = UUID.randomUUID().toString()
        @Suppress("UNCHECKED_CAST")
        val messages = received.json()["messages"] as? List<Map<String, Any?>>
        val response = mutableMapOf<String, Any?>("request_id" to requestId)
        if (!messages.isNullOrEmpty()) {
            val adId = UUID.randomUUID().toString()
            val first = messages.first()["content"].toString()
            response["ad"] = mapOf(
                "ad_id" to adId,
                "title" to "Sponsored pick for \"${first.take(40)}\"",
                "description" to "Matched to ${messages.size} message(s), last: ${messages.last()["content"].toString().take(60)}",
                "click_url" to server.url("/v1/click/$adId").toString(),
                "render_url" to server.url("/v1/events/render/$adId").toString(),
                "impression_url" to server.url("/v1/events/impression/$adId").toString(),
            )
            response["ecpm"] = 1.25
        }
        return MockResponse().setHeader("Content-Type", "application/json").setBody(jsonAdapter.toJson(response))
    }

    override fun close() = server.shutdown()

    private companion object {
        val jsonAdapter = Moshi.Builder().build().adapter<Any>(Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java))
    }
}
