/*
 * Builds the X-Elo-State header value by packing the ids and a millisecond timestamp into an
 * EloStatePayload, serializing it to JSON with Moshi, and Base64-encoding the UTF-8 bytes.
 */
package ad.elo.androidsdk.internal

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import java.util.Base64
import kotlin.text.Charsets

/**
 * Builds the `X-Elo-State` header value.
 *
 * Format: base64(JSON({visitor_id, session_id, publisher_id, ad_unit_id, timestamp})).
 */
internal object StateHeader {
    /**
     * Built on the first encode call and reused afterwards.
     */
    private val adapter: JsonAdapter<EloStatePayload> by lazy {
        Moshi.Builder().build().adapter(EloStatePayload::class.java)
    }

    fun encode(
        visitorId: String,
        sessionId: String,
        publisherId: String,
        adUnitId: String,
        timestampMs: Long = System.currentTimeMillis(),
    ): String {
        val payload =
            EloStatePayload(
                visitorId = visitorId,
                sessionId = sessionId,
                publisherId = publisherId,
                adUnitId = adUnitId,
                timestamp = timestampMs,
            )
        // Uses the standard Base64 alphabet with padding, not the URL-safe variant.
        return Base64.getEncoder().encodeToString(adapter.toJson(payload).toByteArray(Charsets.UTF_8))
    }
}
