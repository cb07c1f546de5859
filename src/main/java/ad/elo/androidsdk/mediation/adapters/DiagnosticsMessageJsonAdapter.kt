/*
 * Reads and writes DiagnosticsMessage as a JSON object with one key, "role", which is a required
 * string. fromJson skips any other keys, and toJson writes only that key.
 */
package ad.elo.androidsdk.mediation.adapters

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class DiagnosticsMessageJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<DiagnosticsMessage>() {
  private val options: JsonReader.Options = JsonReader.Options.of("role")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "role")

  /**
   * 40 is the exact length: 21 characters for "GeneratedJsonAdapter(", 18 for the type name and 1
   * for ")".
   */
  override fun toString(): String = buildString(40) {
      append("GeneratedJsonAdapter(").append("DiagnosticsMessage").append(')') }

  /**
   * If "role" appears more than once, the last value wins. A JSON null fails at once through
   * unexpectedNull, and a missing key fails after endObject through missingProperty.
   */
  override fun fromJson(reader: JsonReader): DiagnosticsMessage {
    var role: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          role = stringAdapter.fromJson(reader)
              ?: throw Util.unexpectedNull("role", "role", reader)
        }
      }
    }
    reader.endObject()
    return DiagnosticsMessage(
        role = role ?: throw Util.missingProperty("role", "role", reader)
    )
  }

  /**
   * A null value is rejected rather than written as JSON null.
   */
  override fun toJson(writer: JsonWriter, value_: DiagnosticsMessage?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("role")
    stringAdapter.toJson(writer, value_.role)
    writer.endObject()
  }
}
