/*
 * Wraps Retrofit around one OkHttp client that sets the given User-Agent on every request. Each
 * public call runs inside mapFailures, and checked turns any non-2xx response into a server error.
 * Decoding, timeout and I/O exceptions become the matching EloError, and any other exception type
 * passes through unchanged. close shuts down the client's dispatcher and drops its pooled
 * connections.
 */
package ad.elo.androidsdk.internal

import ad.elo.androidsdk.EloError

import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonEncodingException
import com.squareup.moshi.Moshi

import java.io.EOFException
import java.io.IOException
import java.io.InterruptedIOException

import okhttp3.OkHttpClient

import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

private const val TAG = "EloClient"

private const val STATE_HEADER = "X-Elo-State"

/**
 * HTTP client of the first-party ad server: ad requests through [AdApi], tracking pings through
 * [EventsApi]. Failures come out as [EloError].
 */
class EloClient(
    baseUrl: String,
    userAgent: String,
) {
    /**
     * header() replaces any User-Agent already on the request instead of adding a second one.
     */
    private val okHttp = OkHttpClient.Builder()
        .addInterceptor { chain ->
            chain.proceed(chain.request().newBuilder().header("User-Agent", userAgent).build())
        }
        .build()

    private val retrofit = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(okHttp)
        .addConverterFactory(
            MoshiConverterFactory.create(
                Moshi.Builder().add(LenientOfferTypeAdapter).build(),
            ),
        )
        .build()

    private val adApi = retrofit.create(AdApi::class.java)
    private val eventsApi = retrofit.create(EventsApi::class.java)

    suspend fun requestAd(body: AdRequest, stateHeader: String?): AdResponse = mapFailures {
        // A 2xx response with no body still counts as a decoding failure.
        checked(adApi.requestAd(stateHeader, body)) ?: throw EloError.DecodingError("Empty response body")
    }

    /** POSTs a render or impression URL; a non-2xx status is a [EloError.ServerError]. */
    suspend fun pingUrl(url: String, stateHeader: String?) {
        mapFailures { checked(eventsApi.ping(url, stateHeader)) }
    }

    /** Releases OkHttp's threads and pooled connections. */
    fun close() {
        okHttp.dispatcher.executorService.shutdown()
        okHttp.connectionPool.evictAll()
    }

    private fun <T> checked(response: Response<T>): T? {
        if (!response.isSuccessful) {
            // Reading the error body may itself fail. In that case, and when the body is missing
            // or blank, the message falls back to the HTTP status message.
            val description = runCatching { response.errorBody()?.string() }.getOrNull()
            throw EloError.ServerError(response.code(), description?.takeIf { it.isNotBlank() } ?: response.message())
        }
        return response.body()
    }

    /**
     * Inline so that the suspend calls in block can run inside it. EloError is caught first so
     * that errors raised by checked pass through as they are. EOFException, InterruptedIOException
     * and JsonEncodingException are IOException subtypes, so they must come before the final
     * IOException catch; otherwise they would surface as NetworkError.
     */
    private inline fun <T> mapFailures(block: () -> T): T = try {
        block()
    } catch (error: EloError) {
        throw error
    } catch (cause: JsonDataException) {
        throw EloError.DecodingError(cause.message ?: "Invalid JSON")
    } catch (cause: JsonEncodingException) {
        throw EloError.DecodingError(cause.message ?: "Malformed JSON")
    } catch (cause: EOFException) {
        throw EloError.DecodingError(cause.message ?: "Empty response body")
    } catch (cause: InterruptedIOException) {
        // SocketTimeoutException and OkHttp's call timeout are both InterruptedIOException.
        EloLogger.debug("$TAG: request timed out: ${cause.message}")
        throw EloError.Timeout
    } catch (cause: IOException) {
        throw EloError.NetworkError(cause)
    }
}
