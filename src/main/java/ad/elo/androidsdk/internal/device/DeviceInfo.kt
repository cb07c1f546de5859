/*
 * Gathers device, app and environment readings into a DeviceSignals payload in two stages. First,
 * liveInput queries the platform on the IO dispatcher and packs the raw values into a
 * DeviceSignalInput. Then buildDeviceSignals filters that input against consent without touching
 * the platform, so it can be fed hand-built input. deviceSignals chains the two stages, adding the
 * purpose-consent string read from shared preferences. Throughout, blank strings and all-zero
 * identifiers become null through the two helpers at the end, and userAgent builds a header string
 * on its own, apart from these signals.
 */
package ad.elo.androidsdk.internal.device

import ad.elo.androidsdk.internal.DeviceExt
import ad.elo.androidsdk.internal.DeviceGeo
import ad.elo.androidsdk.internal.DeviceSignals
import ad.elo.androidsdk.mediation.AdConsent

import android.content.Context
import android.os.Build

import java.util.Locale
import java.util.TimeZone

import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.roundToInt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import android.provider.Settings
import android.webkit.WebSettings

import com.google.android.gms.ads.identifier.AdvertisingIdClient

/**
 * 端末/アプリ/環境のシグナルを収集して [DeviceSignals] を組み立てる。
 *
 * - `User-Agent`: `EloAndroidSDK/<ver> (<端末モデル>; <OS バージョン>; <アプリ>/<バージョン>)`。
 * - `os` は `"Android"`、`osv` は OS の版文字列。
 * - 同意の源泉は [readPurposeConsents]（`IABTCF_PurposeConsents` の生文字列）と [AdConsent]。
 */
internal object DeviceInfo {

    /** SDK リリースバージョン。 */
    val SDK_VERSION: String = "0.1.8"

    /** 広告 ID が取得できない時などに返るゼロ値。送らずに捨てる。 */
    private const val ZERO_ADVERTISING_ID = "00000000-0000-0000-0000-000000000000"

    /**
     * `User-Agent` ヘッダ値。
     */
    fun userAgent(context: Context): String {
        val pm = context.packageManager
        val packageName = context.packageName
        // A missing versionName or any failure while looking up the package both fall back to "0",
        // so the header is always complete.
        val appVersion = runCatching { pm.getPackageInfo(packageName, 0).versionName ?: "0" }
            .getOrDefault("0")

        // 端末名（メーカー＋モデル）と OS バージョン
        val device = "${Build.MANUFACTURER} ${Build.MODEL}".trim()
        // This SDK header is different from the WebView user agent that liveInput places in the ua
        // field.
        val osVersion = "Android ${Build.VERSION.RELEASE}"

        return "EloAndroidSDK/$SDK_VERSION ($device; $osVersion; $packageName/$appVersion)"
    }

    /**
     * プラットフォームから入力を取得し、[buildDeviceSignals] で [DeviceSignals] を組み立てる。
     *
     * `ifa` は `limitAdTracking` が明示的に `false` の時だけ保持する。
     */
    suspend fun deviceSignals(context: Context, consent: AdConsent, geoLocation: DeviceGeoLocation?): DeviceSignals =
        buildDeviceSignals(
            input = liveInput(context),
            consent = consent,
            purposeConsents = readPurposeConsents(context),
            geoLocation = geoLocation,
        )

    /**
     * [DeviceSignals] を純粋関数として組み立てる（プラットフォーム呼び出しは
     * [DeviceSignalInput] に切り出し済み）。
     *
     * [purposeConsents] は `IABTCF_PurposeConsents` の生文字列（[readPurposeConsents] のもの）。
     * COPPA / TFUA 時、または端末データの同意が得られない時は識別子を送らない。
     * 位置情報は COPPA / TFUA 時に送らない。
     */
    @Suppress("LongParameterList")
    fun buildDeviceSignals(
        input: DeviceSignalInput,
        consent: AdConsent,
        purposeConsents: String?,
        geoLocation: DeviceGeoLocation?,
    ): DeviceSignals {
        val deviceDataAllowed = DeviceDataConsent.isAllowed(consent.gdprApplies, purposeConsents)
        // Identifiers need all three conditions: no COPPA, no TFUA, and device-data consent from
        // DeviceDataConsent.
        val identifierPreferenceAllowed = !consent.coppa && !consent.tfua && deviceDataAllowed
        // Location is gated only by COPPA and TFUA, so it can still be sent when device-data
        // consent is refused.
        val locationPreferenceAllowed = !consent.coppa && !consent.tfua
        // A null value, meaning the advertising-ID lookup failed, counts as not authorized, just
        // like true.
        val trackingAuthorized = input.limitAdTracking == false
        // The advertising ID is sent only when identifiers are allowed and tracking is explicitly
        // authorized; even then, a blank or zero value yields null.
        val allowedIfa = if (identifierPreferenceAllowed && trackingAuthorized) {
            nonZeroIdentifier(input.advertisingId)
        } else {
            null
        }

        return DeviceSignals(
            ua = nonEmptyString(input.userAgent),
            geo = makeGeo(
                geoLocation = if (locationPreferenceAllowed) geoLocation else null,
                country = nonEmptyString(input.country),
                utcoffset = input.utcoffset,
            ),
            make = nonEmptyString(input.make),
            model = nonEmptyString(input.model),
            hwv = nonEmptyString(input.hwv),
            os = nonEmptyString(input.os),
            osv = nonEmptyString(input.osv),
            // BCP-47 の言語タグ
            language = nonEmptyString(input.language),
            w = input.w,
            h = input.h,
            pxratio = input.pxratio,
            ifa = allowedIfa,
            limitadtracking = input.limitAdTracking?.let { if (it) 1 else 0 },
            connectiontype = input.connectiontype,
            // `ifa` を送らない場合のみ、識別子が許可されていれば代わりに `ifv`（ANDROID_ID）を送る。
            ext = if (allowedIfa == null && identifierPreferenceAllowed) {
                // The ANDROID_ID fallback passes through the same blank and zero filtering; if it
                // fails that filter, ext stays null.
                nonZeroIdentifier(input.vendorId)?.let { DeviceExt(ifv = it) }
            } else {
                null
            },
        )
    }

    /** 座標・国・UTC オフセットから `DeviceGeo` を生成する。いずれもなければ null。 */
    private fun makeGeo(geoLocation: DeviceGeoLocation?, country: String?, utcoffset: Int?): DeviceGeo? {
        val coordinates = validCoordinates(geoLocation)
        // If coordinates are invalid or withheld, and country and offset are both null, no geo
        // object is emitted at all.
        if (coordinates == null && country == null && utcoffset == null) return null
        return DeviceGeo(
            lat = coordinates?.lat,
            lon = coordinates?.lon,
            type = coordinates?.type,
            country = country,
            utcoffset = utcoffset,
        )
    }

    private data class Coordinates(val lat: Double, val lon: Double, val type: Int?)

    /** 有限かつ範囲内の座標のみを返す。精度指定があれば小数点以下 0〜6 桁に丸める。 */
    private fun validCoordinates(geoLocation: DeviceGeoLocation?): Coordinates? {
        if (geoLocation == null) return null
        val lat = geoLocation.latitude
        val lon = geoLocation.longitude
        /**
         * NaN fails every comparison and infinity fails the MAX_VALUE check, so both are rejected
         * here, as are out-of-range values such as a latitude of 91.0.
         */
        if (!(abs(lat) <= Double.MAX_VALUE && abs(lon) <= Double.MAX_VALUE && lat in -90.0..90.0 && lon in -180.0..180.0)) {
            return null
        }
        val precision = geoLocation.precision
        if (precision == null) return Coordinates(lat, lon, geoLocation.type)
        /**
         * Precision is clamped to 0–6 decimal places, so a requested 9 becomes 6 and a negative
         * value becomes 0.
         */
        val p = precision.coerceIn(0, 6)
        return Coordinates(rounded(lat, p), rounded(lon, p), geoLocation.type)
    }

    /** 指定時刻における UTC オフセット（分）。 */
    fun utcOffsetMinutes(
        zone: TimeZone = TimeZone.getDefault(),
        atMillis: Long = System.currentTimeMillis(),
    ): Int = zone.getOffset(atMillis) / 60_000

    /** ISO-3166-1 アルファ-3 の端末の国コード。取得できなければ null。 */
    fun deviceCountry(locale: Locale = Locale.getDefault()): String? =
        runCatching { locale.getISO3Country() }.getOrNull()?.takeIf { it.length == 3 }

    private fun rounded(value: Double, precision: Int): Double {
        // kotlin.math.round rounds ties to even. For example, with precision 2, 35.681236 becomes
        // 3568.1236, which rounds to 3568, giving 35.68.
        if (precision <= 0) return kotlin.math.round(value)
        val scale = 10.0.pow(precision.toDouble())
        return kotlin.math.round(value * scale) / scale
    }

    /** 実行時の値を IO スレッドでプラットフォーム API から取得する。失敗した値は null になる。 */
    private suspend fun liveInput(context: Context): DeviceSignalInput = withContext(Dispatchers.IO) {
        val app = context.applicationContext
        val userAgent = runCatching { WebSettings.getDefaultUserAgent(app) }.getOrNull()
        val metrics = app.resources.displayMetrics
        // A non-positive density falls back to 1 to avoid dividing by zero. With a density of
        // 2.625, a width of 1080 px becomes 411 dp.
        val density = metrics.density.takeIf { it > 0f } ?: 1f

        // Any failure in the advertising-ID lookup leaves both the tracking flag and the ID null.
        val adInfo = runCatching {
            val info = AdvertisingIdClient.getAdvertisingIdInfo(app)
            info.isLimitAdTrackingEnabled to info.id
        }.getOrNull()
        // A failed ANDROID_ID read is turned into null rather than being thrown.
        val vendorId = runCatching { Settings.Secure.getString(app.contentResolver, Settings.Secure.ANDROID_ID) }.getOrNull()

        DeviceSignalInput(
            userAgent = userAgent,
            make = Build.MANUFACTURER,
            model = Build.MODEL,
            hwv = Build.DEVICE,
            os = "Android",
            osv = Build.VERSION.RELEASE,
            language = Locale.getDefault().toLanguageTag(),
            // dp 単位の画面サイズ
            w = (metrics.widthPixels / density).roundToInt(),
            h = (metrics.heightPixels / density).roundToInt(),
            pxratio = density.toDouble(),
            limitAdTracking = adInfo?.first,
            advertisingId = adInfo?.second,
            vendorId = vendorId,
            connectiontype = ConnectionTypeMonitor.get(app).current(),
            country = deviceCountry(),
            utcoffset = utcOffsetMinutes(),
        )
    }

    /** 既定の SharedPreferences から `IABTCF_PurposeConsents` の生文字列を読む。 */
    private fun readPurposeConsents(context: Context): String? =
        context.getSharedPreferences(
            "${context.packageName}_preferences",
            Context.MODE_PRIVATE,
        ).getString("IABTCF_PurposeConsents", null)

    /** 空でもゼロ値でもない識別子のみを返す。 */
    private fun nonZeroIdentifier(value: String?): String? {
        // Trimming comes first, so a padded zero ID is still caught by the equality check.
        val trimmed = nonEmptyString(value) ?: return null
        return if (trimmed == ZERO_ADVERTISING_ID) null else trimmed
    }

    /** 前後の空白を除き、空なら null を返す。 */
    private fun nonEmptyString(value: String?): String? {
        val trimmed = value?.trim()
        // Whitespace-only input trims to an empty string and is returned as null.
        return if (trimmed.isNullOrEmpty()) null else trimmed
    }
}
