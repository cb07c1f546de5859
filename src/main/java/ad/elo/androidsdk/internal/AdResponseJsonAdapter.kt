/*
 * Converts AdResponse to and from JSON with Moshi. Only request_id must be present and non-null. A
 * missing or null ad or ecpm leaves null, which the response reads as no fill. Unknown keys are
 * skipped, so extra server fields don't break parsing.
 */
package ad.elo.androidsdk.internal

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

public class AdResponseJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<AdResponse>() {
    /**
     * Indices 0, 1 and 2 match the branches in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("request_id", "ad", "ecpm")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "requestId")

    private val nullableAdCreativeAdapter: JsonAdapter<AdCreative?> = moshi.adapter(AdCreative::class.java,
        emptySet(), "ad")

    /**
     * javaObjectType asks for the boxed Double, so a JSON null can come back as null instead of
     * failing as a primitive.
     */
    private val nullableDoubleAdapter: JsonAdapter<Double?> = moshi.adapter(Double::class.javaObjectType,
        emptySet(), "ecpm")

    /**
     * 32 is the exact length of "GeneratedJsonAdapter(AdResponse)": 21 + 10 + 1.
     */
    override fun toString(): String = buildString(32) {
        append("GeneratedJsonAdapter(").append("AdResponse").append(')')
    }

    /**
     * request_id is required; ad and ecpm default to null, so absent and JSON null read the same.
     */
    override fun fromJson(reader: JsonReader): AdResponse {
        var requestId: String? = null
        var ad: AdCreative? = null
        var ecpm: Double? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> requestId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("requestId", "request_id", reader)
                // The nested creative is read by whatever AdCreative adapter Moshi resolves, and a
                // null ad stays null.
                1 -> ad = nullableAdCreativeAdapter.fromJson(reader)
                2 -> ecpm = nullableDoubleAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // For example, {"ad": null, "ecpm": 1.5} throws for the missing request_id even though the
        // other keys are valid.
        return AdResponse(
            requestId = requestId ?: throw Util.missingProperty("requestId", "request_id", reader),
            ad = ad,
            ecpm = ecpm,
        )
    }

    /**
     * Writes all three keys; a null ad and ecpm go through the nullable adapters.
     */
    override fun toJson(writer: JsonWriter, value_: AdResponse?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("request_id")
        stringAdapter.toJson(writer, value_.requestId)
        writer.name("ad")
        nullableAdCreativeAdapter.toJson(writer, value_.ad)
        writer.name("ecpm")
        nullableDoubleAdapter.toJson(writer, value_.ecpm)
        writer.endObject()
    }
}
