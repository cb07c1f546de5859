/*
 * Converts ConsentSignals to and from a JSON object with seven keys: two non-null integers and
 * five nullable fields. fromJson accepts the keys in any order and clears mask0 bit n when the key
 * for constructor parameter n appears. It calls the constructor directly when all seven appeared;
 * otherwise it uses a cached reflective constructor that receives the mask, so absent parameters
 * take their defaults. toJson always writes all seven keys in one fixed order.
 */
package ad.elo.androidsdk.internal

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@Suppress("unused") // Code generated.
public class ConsentSignalsJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<ConsentSignals>() {
  /**
   * Indices 0 to 6 double as mask0 bit numbers, so this order has to match the constructor's
   * parameter order used in the lookup below.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("coppa", "tfua", "gdpr_applies",
      "tcf_string", "addtl_consent", "gpp_string", "gpp_sid")

  /**
   * Used for coppa and tfua, which are non-null Ints; a JSON null there makes the caller throw
   * unexpectedNull.
   */
  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType, emptySet(),
      "coppa")

  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "gdpr")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "tcf")

  @Volatile
  private var constructorRef: Constructor<ConsentSignals>? = null

  /**
   * 36 is the length of "GeneratedJsonAdapter(ConsentSignals)": 21 + 14 + 1 characters.
   */
  public override fun toString(): String = buildString(36) {
      append("GeneratedJsonAdapter(").append("ConsentSignals").append(')') }

  public override fun fromJson(reader: JsonReader): ConsentSignals {
    // These zeros are placeholders: if coppa or tfua is absent, its mask bit stays set and the
    // parameter default is used instead, so 0 reaches the object only when the key held 0.
    var coppa: Int = 0
    var tfua: Int = 0
    var gdpr: Int? = null
    var tcf: String? = null
    var addtlConsent: String? = null
    var gppString: String? = null
    var gppSid: String? = null
    // All bits start set; each branch clears its own bit even for an explicit null, which keeps a
    // present null apart from a missing key.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      // A repeated key is read again and its last value wins.
      when (reader.selectName(options)) {
        0 -> {
            // coppa
            coppa = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("coppa", "coppa", reader)
            mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
            // tfua
            tfua = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("tfua", "tfua", reader)
            mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
            // gdpr_applies
            gdpr = nullableIntAdapter.fromJson(reader)
            mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
            // tcf_string
            tcf = nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and 0xfffffff7.toInt()
        }
        4 -> {
            // addtl_consent
            addtlConsent = nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and 0xffffffef.toInt()
        }
        5 -> {
            // gpp_string
            gppString = nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and 0xffffffdf.toInt()
        }
        6 -> {
            // gpp_sid
            gppSid = nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and 0xffffffbf.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Unknown keys are dropped together with their whole value.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xffffff80 has bits 0 through 6 cleared, one per key, so it matches only when all seven keys
    // appeared. Example: {"coppa":1} leaves mask0 at 0xfffffffe, so the reflective path runs and
    // the other six parameters take their defaults.
    if (mask0 == 0xffffff80.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return ConsentSignals(
          coppa = coppa,
          tfua = tfua,
          gdpr = gdpr,
          tcf = tcf,
          addtlConsent = addtlConsent,
          gppString = gppString,
          gppSid = gppSid
      )
    }
    // Reflectively invoke the synthetic defaults constructor (…, mask, DefaultConstructorMarker)
    @Suppress("UNCHECKED_CAST")
    val localConstructor: Constructor<ConsentSignals> = this.constructorRef ?:
        ConsentSignals::class.java.getDeclaredConstructor(Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,
        Int::class.javaObjectType, String::class.java, String::class.java, String::class.java, String::class.java,
        Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
    // mask0 follows the seven values, and the marker slot gets null, matching the signature looked
    // up above.
    return localConstructor.newInstance(
        coppa,
        tfua,
        gdpr,
        tcf,
        addtlConsent,
        gppString,
        gppSid,
        mask0,
        null
    )
  }

  public override fun toJson(writer: JsonWriter, value_: ConsentSignals?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Output has no optional keys: all seven names are written every time, nulls included.
    writer.beginObject()
    writer.name("coppa")
    intAdapter.toJson(writer, value_.coppa)
    writer.name("tfua")
    intAdapter.toJson(writer, value_.tfua)
    writer.name("gdpr_applies")
    nullableIntAdapter.toJson(writer, value_.gdpr)
    writer.name("tcf_string")
    nullableStringAdapter.toJson(writer, value_.tcf)
    writer.name("addtl_consent")
    nullableStringAdapter.toJson(writer, value_.addtlConsent)
    writer.name("gpp_string")
    nullableStringAdapter.toJson(writer, value_.gppString)
    writer.name("gpp_sid")
    nullableStringAdapter.toJson(writer, value_.gppSid)
    writer.endObject()
  }
}
