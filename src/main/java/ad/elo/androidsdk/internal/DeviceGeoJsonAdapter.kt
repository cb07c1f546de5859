/*
 * Reads and writes DeviceGeo as a JSON object with keys lat, lon, type, country and utcoffset,
 * using one shared nullable adapter per value type. fromJson records in a bitmask whether country
 * and utcoffset appeared. If both did, it calls the plain constructor; otherwise it calls a
 * constructor found by reflection so that missing parameters keep their declared defaults. toJson
 * always writes all five keys in a fixed order.
 */
package ad.elo.androidsdk.internal

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class DeviceGeoJsonAdapter(
    moshi: Moshi
) : JsonAdapter<DeviceGeo>() {
    /**
     * selectName returns the index of a name in this list, so this order must match the when
     * branches in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "lat",
        "lon",
        "type",
        "country",
        "utcoffset"
    )

    private val nullableDoubleAdapter: JsonAdapter<Double?> = moshi.adapter(
        Double::class.javaObjectType,
        emptySet(),
        "lat"
    )

    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(
        Int::class.javaObjectType,
        emptySet(),
        "type"
    )

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(
        String::class.java,
        emptySet(),
        "country"
    )

    /**
     * Set by the first fromJson call that needs defaults and reused after that; volatile so other
     * threads see the stored reference.
     */
    @Volatile
    private var constructorRef: Constructor<DeviceGeo>? = null

    /**
     * The capacity of 31 is exactly the length of GeneratedJsonAdapter(DeviceGeo).
     */
    override fun toString(): String = buildString(31) {
        append("GeneratedJsonAdapter(").append("DeviceGeo").append(')')
    }

    override fun fromJson(reader: JsonReader): DeviceGeo {
        // All bits start set, and a set bit tells the defaults constructor to use that parameter's
        // default. Reading country clears bit 3 and reading utcoffset clears bit 4, even when the
        // JSON value is null.
        var mask0 = -1
        var lat: Double? = null
        var lon: Double? = null
        var type: Int? = null
        var country: String? = null
        var utcoffset: Int? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    lat = nullableDoubleAdapter.fromJson(reader)
                }
                1 -> {
                    lon = nullableDoubleAdapter.fromJson(reader)
                }
                2 -> {
                    type = nullableIntAdapter.fromJson(reader)
                }
                3 -> {
                    country = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffff7.toInt()
                }
                4 -> {
                    utcoffset = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffef.toInt()
                }
                -1 -> {
                    // selectName reports unknown keys as -1, and this branch discards them
                    // together with their values.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // If both keys were seen, bits 3 and 4 are cleared, giving 0xffffffe7. If only country was
        // present, the mask stays 0xfffffff7, so the reflective path runs and utcoffset takes its
        // default.
        if (mask0 == 0xffffffe7.toInt()) {
            return DeviceGeo(
                lat = lat,
                lon = lon,
                type = type,
                country = country,
                utcoffset = utcoffset
            )
        }
        val localConstructor = constructorRef ?:
            DeviceGeo::class.java.getDeclaredConstructor(
                Double::class.javaObjectType,
                Double::class.javaObjectType,
                Int::class.javaObjectType, String::class.java, Int::class.javaObjectType, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER
            ).also { constructorRef = it }
        // The trailing null fills the marker parameter.
        return localConstructor.newInstance(
            lat, lon, type, country, utcoffset, mask0, null
        )
    }

    override fun toJson(writer: JsonWriter, value_: DeviceGeo?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("lat")
        nullableDoubleAdapter.toJson(writer, value_.lat)
        writer.name("lon")
        nullableDoubleAdapter.toJson(writer, value_.lon)
        writer.name("type")
        nullableIntAdapter.toJson(writer, value_.type)
        writer.name("country")
        nullableStringAdapter.toJson(writer, value_.country)
        writer.name("utcoffset")
        nullableIntAdapter.toJson(writer, value_.utcoffset)
        writer.endObject()
    }
}
