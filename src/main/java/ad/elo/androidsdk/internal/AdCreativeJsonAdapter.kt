/*
 * Converts AdCreative objects to and from JSON objects with twelve snake_case keys, one per
 * constructor parameter. fromJson reads the object once, matching each key to an index through
 * options, keeping values in locals and clearing a bit in mask0 for seven of the keys. Once the
 * object is closed, it calls the constructor directly if all seven appeared. Otherwise it builds
 * the instance through a reflectively found constructor that takes the mask, and caches that
 * Constructor in constructorRef. toJson writes all twelve keys back in one fixed order.
 */
package ad.elo.androidsdk.internal

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@Suppress("unused") // Code generated.
public class AdCreativeJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<AdCreative>() {
  /**
   * selectName returns the index into this list, so the when branches and the mask0 bit numbers
   * both depend on this order; inserting or moving a name shifts every case.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("ad_id", "source", "offer_type",
      "format", "title", "description", "image_url", "click_url", "click_trackers", "render_url",
      "impression_url", "adm")

  /**
   * Shared by the five required string fields; callers treat a null result, meaning a JSON null,
   * as an error.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "id")

  /**
   * Used for the five nullable string fields, so a JSON null is kept as null rather than rejected.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "source")

  private val nullableOfferTypeAdapter: JsonAdapter<OfferType?> = moshi.adapter(OfferType::class.java,
      emptySet(), "offerType")

  private val nullableListOfStringAdapter: JsonAdapter<List<String>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java), emptySet(),
      "clickTrackers")

  @Volatile
  private var constructorRef: Constructor<AdCreative>? = null

  /**
   * Capacity 32 is exactly the length of "GeneratedJsonAdapter(AdCreative)": 21 + 10 + 1
   * characters.
   */
  public override fun toString(): String = buildString(32) {
      append("GeneratedJsonAdapter(").append("AdCreative").append(')') }

  public override fun fromJson(reader: JsonReader): AdCreative {
    // Every local starts null, so a required field still null after the loop means its key never
    // appeared; a key that held an explicit null has already thrown.
    var id: String? = null
    var source: String? = null
    var offerType: OfferType? = null
    var format: String? = null
    var title: String? = null
    var description: String? = null
    var imageUrl: String? = null
    var clickUrl: String? = null
    var clickTrackers: List<String>? = null
    var renderUrl: String? = null
    var impressionUrl: String? = null
    var adm: String? = null
    // Bit n of mask0 stands for constructor parameter n. All bits start set, and a branch clears
    // its bit whenever its key is read, even when the value is null. Example: reading source
    // clears bit 1, turning -1 into 0xfffffffd.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      // A duplicate key reaches its branch again and the later value overwrites the earlier one.
      when (reader.selectName(options)) {
        // A required key whose value is JSON null fails here at once, before the rest of the
        // object is read.
        0 -> {
            // ad_id
            id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "ad_id", reader)
        }
        1 -> {
            // source
            source = nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
            // offer_type
            offerType = nullableOfferTypeAdapter.fromJson(reader)
            mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
            // format
            format = nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and 0xfffffff7.toInt()
        }
        4 -> {
            // title
            title = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("title", "title",
                reader)
        }
        5 -> {
            // description
            description = nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and 0xffffffdf.toInt()
        }
        6 -> {
            // image_url
            imageUrl = nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and 0xffffffbf.toInt()
        }
        7 -> {
            // click_url
            clickUrl = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("clickUrl",
                "click_url", reader)
        }
        8 -> {
            // click_trackers
            clickTrackers = nullableListOfStringAdapter.fromJson(reader)
            mask0 = mask0 and 0xfffffeff.toInt()
        }
        9 -> {
            // render_url
            renderUrl = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("renderUrl",
                "render_url", reader)
        }
        10 -> {
            // impression_url
            impressionUrl = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("impressionUrl",
                "impression_url", reader)
        }
        11 -> {
            // adm
            adm = nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and 0xfffff7ff.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // skipValue consumes the whole value, including nested objects or arrays, so the loop
          // resumes at the next key.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xfffff691 is -1 with bits 1, 2, 3, 5, 6, 8 and 11 cleared, the seven bits the branches
    // clear, so it matches only when all seven keys appeared. Example: a payload without adm
    // leaves bit 11 set, so mask0 is 0xfffffe91 and the reflective path runs.
    if (mask0 == 0xfffff691.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return AdCreative(
          id = id ?: throw Util.missingProperty("id", "ad_id", reader),
          source = source,
          offerType = offerType,
          format = format,
          title = title ?: throw Util.missingProperty("title", "title", reader),
          description = description,
          imageUrl = imageUrl,
          clickUrl = clickUrl ?: throw Util.missingProperty("clickUrl", "click_url", reader),
          clickTrackers = clickTrackers,
          renderUrl = renderUrl ?: throw Util.missingProperty("renderUrl", "render_url", reader),
          impressionUrl = impressionUrl ?: throw Util.missingProperty("impressionUrl", "impression_url", reader),
          adm = adm
      )
    }
    // Reflectively invoke the synthetic defaults constructor (…, mask, DefaultConstructorMarker)
    @Suppress("UNCHECKED_CAST")
    val localConstructor: Constructor<AdCreative> = this.constructorRef ?:
        AdCreative::class.java.getDeclaredConstructor(String::class.java, String::class.java,
        OfferType::class.java, String::class.java, String::class.java, String::class.java,
        String::class.java, String::class.java, List::class.java, String::class.java, String::class.java,
        String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
        // Saves the lookup so later calls skip getDeclaredConstructor.
        this.constructorRef = it }
    // Arguments follow the looked-up signature: the twelve values, then mask0, whose still-set
    // bits make Kotlin use the parameter defaults for absent keys, then null for the marker
    // parameter. Required values are checked first, so a missing ad_id throws before any instance
    // is built.
    return localConstructor.newInstance(
        id ?: throw Util.missingProperty("id", "ad_id", reader),
        source,
        offerType,
        format,
        title ?: throw Util.missingProperty("title", "title", reader),
        description,
        imageUrl,
        clickUrl ?: throw Util.missingProperty("clickUrl", "click_url", reader),
        clickTrackers,
        renderUrl ?: throw Util.missingProperty("renderUrl", "render_url", reader),
        impressionUrl ?: throw Util.missingProperty("impressionUrl", "impression_url", reader),
        adm,
        mask0,
        null
    )
  }

  public override fun toJson(writer: JsonWriter, value_: AdCreative?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Every key is written each time in the options order; nullable fields go through the nullable
    // adapters, so their nulls are handed to the writer rather than dropped here.
    writer.beginObject()
    writer.name("ad_id")
    stringAdapter.toJson(writer, value_.id)
    writer.name("source")
    nullableStringAdapter.toJson(writer, value_.source)
    writer.name("offer_type")
    nullableOfferTypeAdapter.toJson(writer, value_.offerType)
    writer.name("format")
    nullableStringAdapter.toJson(writer, value_.format)
    writer.name("title")
    stringAdapter.toJson(writer, value_.title)
    writer.name("description")
    nullableStringAdapter.toJson(writer, value_.description)
    writer.name("image_url")
    nullableStringAdapter.toJson(writer, value_.imageUrl)
    writer.name("click_url")
    stringAdapter.toJson(writer, value_.clickUrl)
    writer.name("click_trackers")
    nullableListOfStringAdapter.toJson(writer, value_.clickTrackers)
    writer.name("render_url")
    stringAdapter.toJson(writer, value_.renderUrl)
    writer.name("impression_url")
    stringAdapter.toJson(writer, value_.impressionUrl)
    writer.name("adm")
    nullableStringAdapter.toJson(writer, value_.adm)
    writer.endObject()
  }
}
