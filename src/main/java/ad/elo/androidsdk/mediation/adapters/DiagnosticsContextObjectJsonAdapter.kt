/*
 * Reads and writes DiagnosticsContextObject as a JSON object with one key, "type", which is a
 * required string. fromJson skips any other keys, and toJson writes only that key.
 */
package ad.elo.androidsdk.mediation.adapters

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class DiagnosticsContextObjectJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<DiagnosticsContextObject>() {
  private val options: JsonReader.Options = JsonReader.Options.of("type")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "type")

  /**
   * 46 is the exact length: 21 characters for "GeneratedJsonAdapter(", 24 for the type name and 1
   * for ")".
   */
  override fun toString(): String = buildString(46) {
      append("GeneratedJsonAdapter(").append("DiagnosticsContextObject").append(')') }

  /**
   * If "type" appears more than once, the last value wins. A JSON null fails at once through
   * unexpectedNull, and a missing key fails after endObject through missingProperty.
   */
  override fun fromJson(reader: JsonReader): DiagnosticsContextObject {
    var type: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          type = stringAdapter.fromJson(reader)
              ?: throw Util.unexpectedNull("type", "type", reader)
        }
      }
    }
    reader.endObject()
    return DiagnosticsContextObject(
        type = type ?: throw Util.missingProperty("type", "type", reader)
    )
  }

  /**
   * A null value is rejected rather than written as JSON null.
   */
  override fun toJson(writer: JsonWriter, value_: DiagnosticsContextObject?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("type")
    stringAdapter.toJson(writer, value_.type)
    writer.endObject()
  }
}
