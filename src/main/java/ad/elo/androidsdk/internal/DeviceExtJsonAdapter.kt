/*
 * Converts DeviceExt, which holds only the optional ifv string, to and from JSON with Moshi.
 * Reading skips every other key, and an empty object gives a DeviceExt with a null ifv. Writing
 * always emits the ifv key, through the nullable String adapter.
 */
package ad.elo.androidsdk.internal

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

public class DeviceExtJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<DeviceExt>() {
    private val options: JsonReader.Options = JsonReader.Options.of("ifv")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
        emptySet(), "ifv")

    /**
     * 31 is the exact length of "GeneratedJsonAdapter(DeviceExt)": 21 + 9 + 1.
     */
    override fun toString(): String = buildString(31) {
        append("GeneratedJsonAdapter(").append("DeviceExt").append(')')
    }

    override fun fromJson(reader: JsonReader): DeviceExt {
        var ifv: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A JSON null and an absent key both leave ifv null.
                0 -> ifv = nullableStringAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // No field is required, so no missing-property check is needed.
        return DeviceExt(ifv = ifv)
    }

    /**
     * The value must be non-null; a nullable DeviceExt has to go through nullSafe().
     */
    override fun toJson(writer: JsonWriter, value_: DeviceExt?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("ifv")
        nullableStringAdapter.toJson(writer, value_.ifv)
        writer.endObject()
    }
}
