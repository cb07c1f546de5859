package ad.elo.androidsdk.internal

import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.ToJson

/**
 * Adapts `OfferType?` such that:
 *  - Known string values map to their enum entries.
 *  - Unknown strings map to `null` (so a new server-side type doesn't break parsing).
 *  - Non-string JSON values (numbers, booleans, objects, arrays) also degrade to `null`
 *    rather than throwing.
 *  - JSON `null` maps to `null`.
 */
object LenientOfferTypeAdapter {
    @FromJson
    fun fromJson(reader: JsonReader): OfferType? =
        when (reader.peek()) {
            JsonReader.Token.NULL -> reader.nextNull<OfferType?>()
            JsonReader.Token.STRING -> {
                val raw = reader.nextString()
                // The match is exact and case-sensitive on the enum name, which is what toJson
                // writes.
                OfferType.entries.firstOrNull { it.name == raw }
            }
            else -> {
                // Skips a whole object or array, so the next field still parses.
                reader.skipValue()
                null
            }
        }

    @ToJson
    fun toJson(
        writer: JsonWriter,
        value: OfferType?,
    ) {
        if (value == null) writer.nullValue() else writer.value(value.name)
    }
}
