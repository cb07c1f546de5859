/*
 * Converts AdRequest and the two string-pair types inside it to and from JSON with Moshi. Each
 * adapter gets the value adapters it needs from the Moshi instance once, at construction. When
 * reading, each adapter matches keys by index through JsonReader.Options and skips unknown keys.
 * It throws a JsonDataException when a required string is null or absent. StringPairJsonAdapter
 * holds the read and write logic for any object made of two required strings. The chat-message and
 * context-object adapters only supply their names, a constructor and an accessor.
 */
package ad.elo.androidsdk.internal

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

/**
 * Serves both directions; toJson always writes all nine keys in declaration order.
 */
public class AdRequestJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<AdRequest>() {
    /**
     * Index order here must match the selectName branches in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("publisher_id", "ad_unit_id",
        "session_id", "visitor_id", "messages", "context", "display_position", "consent", "device")

    /**
     * One non-null String adapter serves all four ids. A JSON null read through it comes back as
     * null, which fromJson turns into an error.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "publisherId")

    /**
     * Types.newParameterizedType builds the List<ApiChatMessage> type, so Moshi resolves the
     * element adapter for the list.
     */
    private val nullableListOfApiChatMessageAdapter: JsonAdapter<List<ApiChatMessage>?> =
        moshi.adapter(Types.newParameterizedType(List::class.java, ApiChatMessage::class.java), emptySet(),
            "messages")

    private val nullableListOfApiContextObjectAdapter: JsonAdapter<List<ApiContextObject>?> =
        moshi.adapter(Types.newParameterizedType(List::class.java, ApiContextObject::class.java), emptySet(),
            "context")

    /**
     * The same String lookup as stringAdapter, but typed as nullable for the optional display
     * position.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
        emptySet(), "displayPosition")

    private val nullableConsentSignalsAdapter: JsonAdapter<ConsentSignals?> =
        moshi.adapter(ConsentSignals::class.java, emptySet(), "consent")

    private val nullableDeviceSignalsAdapter: JsonAdapter<DeviceSignals?> =
        moshi.adapter(DeviceSignals::class.java, emptySet(), "device")

    /**
     * The capacity 31 is the exact length of "GeneratedJsonAdapter(AdRequest)": 21 + 9 + 1.
     */
    override fun toString(): String = buildString(31) {
        append("GeneratedJsonAdapter(").append("AdRequest").append(')')
    }

    /**
     * The four ids are required. The other fields default to null, so an absent key and a JSON
     * null give the same value and the plain constructor serves both.
     */
    override fun fromJson(reader: JsonReader): AdRequest {
        // Locals start null so that, after the loop, null means the key never appeared or held
        // JSON null.
        var publisherId: String? = null
        var adUnitId: String? = null
        var sessionId: String? = null
        var visitorId: String? = null
        var messages: List<ApiChatMessage>? = null
        var context: List<ApiContextObject>? = null
        var displayPosition: String? = null
        var consent: ConsentSignals? = null
        var device: DeviceSignals? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // selectName returns the key's index in options, or -1 without consuming the name. For
            // example, "session_id" gives 2 and "extra" gives -1. If a key repeats, the last value
            // wins because each branch overwrites.
            when (reader.selectName(options)) {
                // A present but null id fails here, naming both the Kotlin property and the JSON
                // key, e.g. {"publisher_id": null}.
                0 -> publisherId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("publisherId", "publisher_id", reader)
                1 -> adUnitId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("adUnitId", "ad_unit_id", reader)
                2 -> sessionId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("sessionId", "session_id", reader)
                3 -> visitorId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("visitorId", "visitor_id", reader)
                // A missing or null messages key leaves null, which the constructor accepts as is.
                4 -> messages = nullableListOfApiChatMessageAdapter.fromJson(reader)
                5 -> context = nullableListOfApiContextObjectAdapter.fromJson(reader)
                6 -> displayPosition = nullableStringAdapter.fromJson(reader)
                7 -> consent = nullableConsentSignalsAdapter.fromJson(reader)
                8 -> device = nullableDeviceSignalsAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // The name must be skipped before its value, because selectName left it
                    // unread.
                    reader.skipValue()
                }
            }
        }
        // The required checks come after endObject, so the error for a missing id is raised once
        // the whole object has been read.
        reader.endObject()
        // For example, {"publisher_id":"p","ad_unit_id":"u","session_id":"s"} passes the loop but
        // throws a missing-property error for visitor_id here.
        return AdRequest(
            publisherId = publisherId ?: throw Util.missingProperty("publisherId", "publisher_id", reader),
            adUnitId = adUnitId ?: throw Util.missingProperty("adUnitId", "ad_unit_id", reader),
            sessionId = sessionId ?: throw Util.missingProperty("sessionId", "session_id", reader),
            visitorId = visitorId ?: throw Util.missingProperty("visitorId", "visitor_id", reader),
            messages = messages,
            context = context,
            displayPosition = displayPosition,
            consent = consent,
            device = device,
        )
    }

    /**
     * The value must be non-null; a nullable AdRequest has to go through nullSafe().
     */
    override fun toJson(writer: JsonWriter, value_: AdRequest?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("publisher_id")
        stringAdapter.toJson(writer, value_.publisherId)
        writer.name("ad_unit_id")
        stringAdapter.toJson(writer, value_.adUnitId)
        writer.name("session_id")
        stringAdapter.toJson(writer, value_.sessionId)
        writer.name("visitor_id")
        stringAdapter.toJson(writer, value_.visitorId)
        writer.name("messages")
        // The optional fields go through the nullable adapters, so how their nulls come out
        // depends on the writer's serializeNulls setting.
        nullableListOfApiChatMessageAdapter.toJson(writer, value_.messages)
        writer.name("context")
        nullableListOfApiContextObjectAdapter.toJson(writer, value_.context)
        writer.name("display_position")
        nullableStringAdapter.toJson(writer, value_.displayPosition)
        writer.name("consent")
        nullableConsentSignalsAdapter.toJson(writer, value_.consent)
        writer.name("device")
        nullableDeviceSignalsAdapter.toJson(writer, value_.device)
        writer.endObject()
    }
}

/** Reads and writes the two strings of an [ApiChatMessage] or an [ApiContextObject]. */
internal abstract class StringPairJsonAdapter<T : Any>(
    moshi: Moshi,
    private val typeName: String,
    private val first: Pair<String, String>,
    private val second: Pair<String, String>,
    private val create: (String, String) -> T,
    private val values: (T) -> Pair<String, String>,
) : JsonAdapter<T>() {
    /**
     * Options are built from the JSON keys, the second element of each pair. Index 0 is the first
     * string and index 1 the second.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(first.second, second.second)

    /**
     * In each pair, first is the Kotlin property name and second is the JSON key. The property
     * name only labels errors and this lookup.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        first.first)

    /**
     * Adapters using this base all report under this one prefix and their own type name.
     */
    override fun toString(): String = "GeneratedJsonAdapter($typeName)"

    /**
     * Reads both strings in any order and ignores other keys. A null value fails at once; a
     * missing key fails after endObject.
     */
    override fun fromJson(reader: JsonReader): T {
        var a: String? = null
        var b: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // With the chat adapter, {"role": null} throws naming role in both positions,
                // since property and key share a name there.
                0 -> a = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(first.first, first.second, reader)
                1 -> b = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(second.first, second.second, reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // create receives the strings in the order of the first and second pairs, not in the order
        // the keys appeared in the JSON.
        return create(
            a ?: throw Util.missingProperty(first.first, first.second, reader),
            b ?: throw Util.missingProperty(second.first, second.second, reader),
        )
    }

    /**
     * Writes the first key then the second, taking both values from the values accessor.
     */
    override fun toJson(writer: JsonWriter, value_: T?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // values must return the strings in the same order as first and second, or the keys get
        // swapped values.
        val (a, b) = values(value_)
        writer.beginObject()
        writer.name(first.second)
        stringAdapter.toJson(writer, a)
        writer.name(second.second)
        stringAdapter.toJson(writer, b)
        writer.endObject()
    }
}

/**
 * Reads and writes {"role": ..., "content": ...}; the property names and JSON keys are identical.
 */
internal class ApiChatMessageJsonAdapter(moshi: Moshi) : StringPairJsonAdapter<ApiChatMessage>(
    moshi, "ApiChatMessage", "role" to "role", "content" to "content",
    { role, content -> ApiChatMessage(role, content) }, { it.role to it.content },
)

/**
 * Reads and writes {"type": ..., "description": ...} in the same way.
 */
internal class ApiContextObjectJsonAdapter(moshi: Moshi) : StringPairJsonAdapter<ApiContextObject>(
    moshi, "ApiContextObject", "type" to "type", "description" to "description",
    { type, description -> ApiContextObject(type, description) }, { it.type to it.description },
)
