/*
 * Converts an EloStatePayload to and from a JSON object with the keys visitor_id, session_id,
 * publisher_id, ad_unit_id and timestamp. While reading, fromJson fills one nullable local per
 * field and checks that all five are present only after the object closes. toJson writes all five
 * keys in a fixed order. Both directions share the options table and the two delegate adapters.
 */
package ad.elo.androidsdk.internal

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class EloStatePayloadJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<EloStatePayload>() {
    /**
     * selectName returns a key's position in this list, and the when in fromJson depends on that
     * position, so reordering these keys means renumbering its branches.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of(
            "visitor_id",
            "session_id",
            "publisher_id",
            "ad_unit_id",
            "timestamp",
        )
    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "visitorId")
    private val longAdapter: JsonAdapter<Long> =
        moshi.adapter(Long::class.javaPrimitiveType!!, emptySet(), "timestamp")

    override fun toString(): String =
        buildString(37) {
            append("GeneratedJsonAdapter(").append("EloStatePayload").append(')')
        }

    override fun fromJson(reader: JsonReader): EloStatePayload {
        var visitorId: String? = null
        var sessionId: String? = null
        var publisherId: String? = null
        var adUnitId: String? = null
        var timestamp: Long? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // Unknown keys give -1. A repeated key overwrites the earlier value, so the last one
            // wins.
            when (reader.selectName(options)) {
                // A key that is present but holds null fails here, before the check for missing
                // keys after endObject.
                0 -> visitorId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("visitorId", "visitor_id", reader)
                1 -> sessionId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("sessionId", "session_id", reader)
                2 -> publisherId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("publisherId", "publisher_id", reader)
                3 -> adUnitId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("adUnitId", "ad_unit_id", reader)
                4 -> timestamp = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("timestamp", "timestamp", reader)

                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Fields are checked in this order, so {"visitor_id":"a"} throws missingProperty for
        // sessionId.
        return EloStatePayload(
            visitorId = visitorId ?: throw Util.missingProperty("visitorId", "visitor_id", reader),
            sessionId = sessionId ?: throw Util.missingProperty("sessionId", "session_id", reader),
            publisherId = publisherId ?: throw Util.missingProperty("publisherId", "publisher_id", reader),
            adUnitId = adUnitId ?: throw Util.missingProperty("adUnitId", "ad_unit_id", reader),
            timestamp = timestamp ?: throw Util.missingProperty("timestamp", "timestamp", reader),
        )
    }

    override fun toJson(
        writer: JsonWriter,
        value_: EloStatePayload?,
    ) {
        // Callers that need null output must use the nullSafe wrapper instead.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Writes every field, so the output always has all five keys in the order the reader
        // expects.
        writer.beginObject()
        writer.name("visitor_id")
        stringAdapter.toJson(writer, value_.visitorId)
        writer.name("session_id")
        stringAdapter.toJson(writer, value_.sessionId)
        writer.name("publisher_id")
        stringAdapter.toJson(writer, value_.publisherId)
        writer.name("ad_unit_id")
        stringAdapter.toJson(writer, value_.adUnitId)
        writer.name("timestamp")
        longAdapter.toJson(writer, value_.timestamp)
        writer.endObject()
    }
}
