/*
 * Converts DiagnosticsAdRequestPayload to and from a JSON object with snake_case keys, passing
 * each field to a Moshi adapter fetched once when this adapter is built. fromJson gathers every
 * field into a local variable. It then builds the payload with the plain constructor when all five
 * optional keys appeared. Otherwise it uses Kotlin's synthetic defaults constructor, found by
 * reflection and cached, plus a bitmask that says which arguments take their defaults. toJson
 * writes all eleven keys in a fixed order. The four id strings and the two counts are required,
 * and the other five fields may be absent or null.
 */
package ad.elo.androidsdk.mediation.adapters

import ad.elo.androidsdk.internal.ConsentSignals
import ad.elo.androidsdk.internal.DeviceSignals

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

import java.lang.reflect.Constructor

class DiagnosticsAdRequestPayloadJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<DiagnosticsAdRequestPayload>() {
  /**
   * selectName returns an index into this list, and the branches 0 to 10 in fromJson depend on
   * that index, so inserting or reordering a name shifts every branch.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("publisher_id",
      "ad_unit_id", "session_id", "visitor_id", "message_count", "messages", "context_count",
      "context", "display_position", "consent", "device")

  /**
   * The four required string fields all use this adapter; a JSON null it returns is rejected in
   * fromJson, not stored.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "publisherId")

  /**
   * Both messageCount and contextCount use this adapter, and both are required and non-null.
   */
  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
      "messageCount")

  private val nullableListOfDiagnosticsMessageAdapter:
      JsonAdapter<List<DiagnosticsMessage>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java, DiagnosticsMessage::class.java),
      emptySet(), "messages")

  private val nullableListOfDiagnosticsContextObjectAdapter:
      JsonAdapter<List<DiagnosticsContextObject>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java,
      DiagnosticsContextObject::class.java), emptySet(), "context")

  /**
   * Only displayPosition uses this adapter, so for that key a JSON null is stored as null.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "displayPosition")

  private val nullableConsentSignalsAdapter: JsonAdapter<ConsentSignals?> =
      moshi.adapter(ConsentSignals::class.java, emptySet(), "consent")

  private val nullableDeviceSignalsAdapter: JsonAdapter<DeviceSignals?> =
      moshi.adapter(DeviceSignals::class.java, emptySet(), "device")

  /**
   * Caches the reflective defaults constructor. Volatile makes one thread's stored lookup visible
   * to the others. Two threads on a first call may each do the lookup, and the later write
   * replaces the earlier one.
   */
  @Volatile
  private var constructorRef: Constructor<DiagnosticsAdRequestPayload>? = null

  /**
   * 49 is the exact length: 21 characters for "GeneratedJsonAdapter(", 27 for the type name and 1
   * for the closing parenthesis.
   */
  override fun toString(): String = buildString(49) {
      append("GeneratedJsonAdapter(").append("DiagnosticsAdRequestPayload").append(')') }

  /**
   * Reads one JSON object; if a key repeats, the later value overwrites the earlier one.
   */
  override fun fromJson(reader: JsonReader): DiagnosticsAdRequestPayload {
    var publisherId: String? = null
    var adUnitId: String? = null
    var sessionId: String? = null
    var visitorId: String? = null
    var messageCount: Int? = null
    var messages: List<DiagnosticsMessage>? = null
    var contextCount: Int? = null
    var context: List<DiagnosticsContextObject>? = null
    var displayPosition: String? = null
    var consent: ConsentSignals? = null
    var device: DeviceSignals? = null
    // Starts with every bit set. Branches 5 and 7 to 10 each clear bit 1 shl index when their key
    // appears, so a set bit marks a parameter that should get its default. The bits for the
    // required fields stay set throughout.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // skipValue consumes the whole value, nested arrays and objects included, so reading
          // resumes at the next key.
          reader.skipValue()
        }
        // A key that is present with a JSON null fails here at once. A key that is absent fails
        // only after the object is closed, through missingProperty.
        0 -> {
          publisherId = stringAdapter.fromJson(reader)
              ?: throw Util.unexpectedNull("publisherId", "publisher_id", reader)
        }
        1 -> {
          adUnitId = stringAdapter.fromJson(reader)
              ?: throw Util.unexpectedNull("adUnitId", "ad_unit_id", reader)
        }
        2 -> {
          sessionId = stringAdapter.fromJson(reader)
              ?: throw Util.unexpectedNull("sessionId", "session_id", reader)
        }
        3 -> {
          visitorId = stringAdapter.fromJson(reader)
              ?: throw Util.unexpectedNull("visitorId", "visitor_id", reader)
        }
        4 -> {
          messageCount = intAdapter.fromJson(reader)
              ?: throw Util.unexpectedNull("messageCount", "message_count", reader)
        }
        // The bit is cleared even when the value read is null, so an explicit "messages": null is
        // passed on as null instead of falling back to the default.
        5 -> {
          messages = nullableListOfDiagnosticsMessageAdapter.fromJson(reader)
          // Clear the 0x20 bit: the value was present, so no default is used
          mask0 = mask0 and 0x20.inv()
        }
        6 -> {
          contextCount = intAdapter.fromJson(reader)
              ?: throw Util.unexpectedNull("contextCount", "context_count", reader)
        }
        7 -> {
          context = nullableListOfDiagnosticsContextObjectAdapter.fromJson(reader)
          // Clear the 0x80 bit: the value was present, so no default is used
          mask0 = mask0 and 0x80.inv()
        }
        8 -> {
          displayPosition = nullableStringAdapter.fromJson(reader)
          // Clear the 0x100 bit: the value was present, so no default is used
          mask0 = mask0 and 0x100.inv()
        }
        9 -> {
          consent = nullableConsentSignalsAdapter.fromJson(reader)
          // Clear the 0x200 bit: the value was present, so no default is used
          mask0 = mask0 and 0x200.inv()
        }
        10 -> {
          device = nullableDeviceSignalsAdapter.fromJson(reader)
          // Clear the 0x400 bit: the value was present, so no default is used
          mask0 = mask0 and 0x400.inv()
        }
      }
    }
    reader.endObject()
    // -1953 is -1 with bits 0x20, 0x80, 0x100, 0x200 and 0x400 cleared (-1 - 1952), which means
    // all five optional keys appeared; in that case the constructor is called directly, with no
    // reflection.
    if (mask0 == -1953) {
      return DiagnosticsAdRequestPayload(
        publisherId = publisherId ?: throw Util.missingProperty("publisherId", "publisher_id",
            reader),
        adUnitId = adUnitId ?: throw Util.missingProperty("adUnitId", "ad_unit_id", reader),
        sessionId = sessionId ?: throw Util.missingProperty("sessionId", "session_id", reader),
        visitorId = visitorId ?: throw Util.missingProperty("visitorId", "visitor_id", reader),
        messageCount = messageCount ?: throw Util.missingProperty("messageCount", "message_count",
            reader),
        messages = messages,
        contextCount = contextCount ?: throw Util.missingProperty("contextCount", "context_count",
            reader),
        context = context,
        displayPosition = displayPosition,
        consent = consent,
        device = device
      )
    } else {
      // At least one optional key was missing. Example: if only "device" was absent, mask0 is
      // -1953 + 0x400 = -929, so device alone takes its default. The synthetic constructor takes
      // the eleven fields, then the mask, then a marker argument.
      @Suppress("UNCHECKED_CAST", "RECEIVER_NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS")
      val localConstructor: Constructor<DiagnosticsAdRequestPayload> = this.constructorRef ?:
          DiagnosticsAdRequestPayload::class.java.getDeclaredConstructor(String::class.java,
          String::class.java, String::class.java, String::class.java, Int::class.javaPrimitiveType,
          List::class.java, Int::class.javaPrimitiveType, List::class.java, String::class.java,
          ConsentSignals::class.java, DeviceSignals::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // The arguments must follow the parameter order given to getDeclaredConstructor exactly.
      // Required fields are still checked first, so a missing one fails with missingProperty
      // before any instance is created.
      return localConstructor.newInstance(
          publisherId ?: throw Util.missingProperty("publisherId", "publisher_id", reader),
          adUnitId ?: throw Util.missingProperty("adUnitId", "ad_unit_id", reader),
          sessionId ?: throw Util.missingProperty("sessionId", "session_id", reader),
          visitorId ?: throw Util.missingProperty("visitorId", "visitor_id", reader),
          messageCount ?: throw Util.missingProperty("messageCount", "message_count", reader),
          messages,
          contextCount ?: throw Util.missingProperty("contextCount", "context_count", reader),
          context,
          displayPosition,
          consent,
          device,
          mask0,
          /* DefaultConstructorMarker */ null)
    }
  }

  /**
   * Writes every key in the same order as options. A null optional field goes through its nullable
   * adapter, and whether its name stays in the output depends on the writer's serializeNulls
   * setting.
   */
  override fun toJson(writer: JsonWriter, value_: DiagnosticsAdRequestPayload?) {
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
    writer.name("message_count")
    intAdapter.toJson(writer, value_.messageCount)
    writer.name("messages")
    nullableListOfDiagnosticsMessageAdapter.toJson(writer, value_.messages)
    writer.name("context_count")
    intAdapter.toJson(writer, value_.contextCount)
    writer.name("context")
    nullableListOfDiagnosticsContextObjectAdapter.toJson(writer, value_.context)
    writer.name("display_position")
    nullableStringAdapter.toJson(writer, value_.displayPosition)
    writer.name("consent")
    nullableConsentSignalsAdapter.toJson(writer, value_.consent)
    writer.name("device")
    nullableDeviceSignalsAdapter.toJson(writer, value_.device)
    writer.endObject()
  }
}
