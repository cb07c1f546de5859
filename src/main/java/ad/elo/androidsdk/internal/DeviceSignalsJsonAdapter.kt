/*
 * Converts DeviceSignals to and from JSON with Moshi, using the OpenRTB-style keys declared on the
 * class. Every field is optional, so reading never fails on an absent or null key, and unknown
 * keys are skipped. One String adapter handles all eight string fields, and one Int adapter
 * handles all four integer fields. The options order fixes the indices that both the string array
 * and the when branches depend on.
 */
package ad.elo.androidsdk.internal

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

public class DeviceSignalsJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<DeviceSignals>() {
    /**
     * The order of names here fixes the indices used by the when branches in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("ua", "geo", "make", "model",
        "hwv", "os", "osv", "language", "w", "h", "pxratio", "ifa", "lmt", "connectiontype", "ext")

    /**
     * One adapter for all string fields; "ua" only labels the lookup.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
        emptySet(), "ua")

    private val nullableDeviceGeoAdapter: JsonAdapter<DeviceGeo?> = moshi.adapter(DeviceGeo::class.java,
        emptySet(), "geo")

    /**
     * One boxed Int adapter serves w, h, lmt and connectiontype, so null is allowed for each.
     */
    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
        emptySet(), "w")

    /**
     * javaObjectType gives the boxed Double, so pxratio can come back as null.
     */
    private val nullableDoubleAdapter: JsonAdapter<Double?> = moshi.adapter(Double::class.javaObjectType,
        emptySet(), "pxratio")

    private val nullableDeviceExtAdapter: JsonAdapter<DeviceExt?> = moshi.adapter(DeviceExt::class.java,
        emptySet(), "ext")

    /**
     * 35 is the exact length of "GeneratedJsonAdapter(DeviceSignals)": 21 + 13 + 1.
     */
    override fun toString(): String = buildString(35) {
        append("GeneratedJsonAdapter(").append("DeviceSignals").append(')')
    }

    override fun fromJson(reader: JsonReader): DeviceSignals {
        // Every parameter defaults to null, so an absent key and a JSON null give the same value
        // and the plain constructor serves both.
        val strings = arrayOfNulls<String>(options.strings().size)
        var geo: DeviceGeo? = null
        var w: Int? = null
        var h: Int? = null
        var pxratio: Double? = null
        var limitadtracking: Int? = null
        var connectiontype: Int? = null
        var ext: DeviceExt? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // The index both picks the branch and, for strings, picks the array slot.
            when (val index = reader.selectName(options)) {
                // Each string field is stored at its own option index. For example, "make" is
                // index 2 and goes to strings[2], "ifa" is index 11. Slots 1, 8, 9, 10, 12, 13 and
                // 14 are never written and stay null.
                0, 2, 3, 4, 5, 6, 7, 11 -> strings[index] = nullableStringAdapter.fromJson(reader)
                1 -> geo = nullableDeviceGeoAdapter.fromJson(reader)
                8 -> w = nullableIntAdapter.fromJson(reader)
                9 -> h = nullableIntAdapter.fromJson(reader)
                10 -> pxratio = nullableDoubleAdapter.fromJson(reader)
                // The JSON key lmt fills the limitadtracking property.
                12 -> limitadtracking = nullableIntAdapter.fromJson(reader)
                13 -> connectiontype = nullableIntAdapter.fromJson(reader)
                14 -> ext = nullableDeviceExtAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // The strings are read back from the same indices that were written. Reordering options
        // without changing these lookups would put values into the wrong fields.
        return DeviceSignals(
            ua = strings[0],
            geo = geo,
            make = strings[2],
            model = strings[3],
            hwv = strings[4],
            os = strings[5],
            osv = strings[6],
            language = strings[7],
            w = w,
            h = h,
            pxratio = pxratio,
            ifa = strings[11],
            limitadtracking = limitadtracking,
            connectiontype = connectiontype,
            ext = ext,
        )
    }

    /**
     * Writes all fifteen keys in options order.
     */
    override fun toJson(writer: JsonWriter, value_: DeviceSignals?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Null fields are written through the nullable adapters; the writer drops them unless it
        // serializes nulls.
        writer.beginObject()
        writer.name("ua")
        nullableStringAdapter.toJson(writer, value_.ua)
        writer.name("geo")
        nullableDeviceGeoAdapter.toJson(writer, value_.geo)
        writer.name("make")
        nullableStringAdapter.toJson(writer, value_.make)
        writer.name("model")
        nullableStringAdapter.toJson(writer, value_.model)
        writer.name("hwv")
        nullableStringAdapter.toJson(writer, value_.hwv)
        writer.name("os")
        nullableStringAdapter.toJson(writer, value_.os)
        writer.name("osv")
        nullableStringAdapter.toJson(writer, value_.osv)
        writer.name("language")
        nullableStringAdapter.toJson(writer, value_.language)
        writer.name("w")
        nullableIntAdapter.toJson(writer, value_.w)
        writer.name("h")
        nullableIntAdapter.toJson(writer, value_.h)
        writer.name("pxratio")
        nullableDoubleAdapter.toJson(writer, value_.pxratio)
        writer.name("ifa")
        nullableStringAdapter.toJson(writer, value_.ifa)
        writer.name("lmt")
        // The limitadtracking property goes out under the OpenRTB key lmt.
        nullableIntAdapter.toJson(writer, value_.limitadtracking)
        writer.name("connectiontype")
        nullableIntAdapter.toJson(writer, value_.connectiontype)
        writer.name("ext")
        nullableDeviceExtAdapter.toJson(writer, value_.ext)
        writer.endObject()
    }
}
