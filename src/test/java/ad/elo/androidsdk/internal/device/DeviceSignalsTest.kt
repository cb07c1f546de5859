/*
 * Checks how consent and device signals reach ad requests, both end to end through Elo.configure
 * and loadAd against a local ad server and directly through DeviceInfo.buildDeviceSignals,
 * DeviceDataConsent.isAllowed and ConsentReader. The end-to-end test changes the default
 * SharedPreferences, location permission and last known location between loads and reconfigures
 * Elo, so its steps depend on running in order. The load helper returns the consent and device
 * objects parsed from the newest recorded ad request.
 */
package ad.elo.androidsdk.internal.device

import ad.elo.androidsdk.ChatMessage
import ad.elo.androidsdk.ColdStart
import ad.elo.androidsdk.Elo
import ad.elo.androidsdk.EloConfiguration
import ad.elo.androidsdk.EloNetworkConfiguration
import ad.elo.androidsdk.internal.ConsentReader
import ad.elo.androidsdk.internal.ConsentSignals
import ad.elo.androidsdk.internal.DeviceExt
import ad.elo.androidsdk.internal.toAdConsent
import ad.elo.androidsdk.mediation.AdConsent
import ad.elo.standin.StandInAdServer
import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeviceSignalsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The default SharedPreferences file, where the IABTCF and IABGPP keys are stored; the last
     * test shows ConsentReader.read picking up keys written here.
     */
    private val prefs = app.getSharedPreferences("${app.packageName}_preferences", Context.MODE_PRIVATE)
    private val server = StandInAdServer()

    @Before
    fun warmUp() = ColdStart.warmUp()

    /**
     * Shutting Elo down lets the next test configure it afresh, and closing the server frees its
     * port.
     */
    @After
    fun tearDown() {
        Elo.shutdown()
        server.close()
    }

    private fun configure(coppa: Boolean = false) =
        Elo.configure(app, EloConfiguration(EloNetworkConfiguration("pub", "unit"), coppa = coppa, baseUrl = server.baseUrl))

    @Suppress("UNCHECKED_CAST")
    private fun load(): Pair<Map<String, Any?>, Map<String, Any?>> {
        // A single user message is sent because the local server only builds an ad when the
        // request holds messages.
        runBlocking { Elo.loadAd(listOf(ChatMessage(ChatMessage.Role.User, "hi"))) }
        // last() takes the newest request, so each repeated load reads its own body rather than an
        // earlier one.
        val body = server.adRequests().last().json()
        return body["consent"] as Map<String, Any?> to body["device"] as Map<String, Any?>
    }

    @Suppress("UNCHECKED_CAST")
    private fun Map<String, Any?>.sub(key: String) = this[key] as Map<String, Any?>?

    @Test
    fun consentAndDeviceSignalsReachTheAdRequest() {
        configure()
        var (consent, device) = load()
        // Numbers come back as Double because the body is parsed by Moshi into untyped maps; with
        // no stored consent, only coppa and tfua are sent.
        assertEquals(mapOf("coppa" to 0.0, "tfua" to 0.0), consent)
        listOf("ua", "make", "model", "osv", "language", "w", "h", "pxratio", "ifa").forEach { assertTrue(it, device[it] != null) }
        assertEquals("Android", device["os"])
        // No ext while an ifa is present, matching the unit case where a usable advertising id
        // leaves ext null.
        assertFalse(device.containsKey("ext"))

        // gdprApplies 1 with purpose consents "0" is the refused case of
        // DeviceDataConsent.isAllowed, so both identifiers are dropped. commit() writes
        // synchronously, so the next load already sees the keys.
        prefs.edit().putInt("IABTCF_gdprApplies", 1).putString("IABTCF_TCString", "CO-test")
            .putString("IABTCF_PurposeConsents", "0").commit()
        load().let { consent = it.first; device = it.second }
        assertEquals(1.0, consent["gdpr_applies"])
        assertEquals("CO-test", consent["tcf_string"])
        assertNull(device["ifa"])
        assertNull(device.sub("ext")?.get("ifv"))

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = shadowOf(app.getSystemService(LocationManager::class.java))
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        lm.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 35.681236
            longitude = 139.767125
            time = 1
        })
        // Clearing the prefs removes the GDPR refusal, so the missing identifiers and geo below
        // come from coppa alone.
        prefs.edit().clear().commit()
        // The new configuration brings coppa = true into this and later loads until the next
        // configure call.
        configure(coppa = true)
        load().let { consent = it.first; device = it.second }
        assertEquals(1.0, consent["coppa"])
        assertNull(device["ifa"])
        assertNull(device["ext"])
        assertNull(device.sub("geo")?.get("lat"))

        // The same purpose-one refusal that dropped ifa earlier still lets geo through, as the
        // asserts below show.
        prefs.edit().putInt("IABTCF_gdprApplies", 1).putString("IABTCF_PurposeConsents", "0").commit()
        configure()
        device = load().second
        // The location reaches the request rounded to two decimals: 35.681236 becomes 35.68 and
        // 139.767125 becomes 139.77.
        assertEquals(35.68, device.sub("geo")!!["lat"])
        assertEquals(139.77, device.sub("geo")!!["lon"])

        // Switching geo sharing off takes effect on the next load without reconfiguring.
        Elo.setShareGeoLocation(false)
        assertNull(load().second.sub("geo")?.get("lat"))
    }

    /**
     * Tracking is not limited and both identifiers are set, so the default case can send the
     * advertising id.
     */
    private val input = DeviceSignalInput(
        "ua", "make", "model", "hwv", "Android", "15", "en-US", 400, 800, 2.0,
        limitAdTracking = false, advertisingId = "A", vendorId = "V", connectiontype = 2,
    )
    /**
     * Every consent flag is false and every consent string is null.
     */
    private val none = AdConsent(false, false, null, null, null, null, null)

    private fun build(
        input: DeviceSignalInput = this.input,
        consent: AdConsent = none,
        geo: DeviceGeoLocation? = null,
    ) = DeviceInfo.buildDeviceSignals(input, consent, null, geo)

    @Test
    fun identifiersFollowTrackingLimitZeroIdAndConsent() {
        assertEquals("A" to null, build().let { it.ifa to it.ext })
        // A null limitAdTracking is treated like limited tracking: ifa is dropped and the vendor
        // id moves into ext.
        assertEquals(null to DeviceExt("V"), build(input.copy(limitAdTracking = null)).let { it.ifa to it.ext })
        // This space-padded advertising id gives the same result as the case above: no ifa, vendor
        // id in ext.
        val zeros = input.copy(advertisingId = " 00000000-0000-0000-0000-000000000000 ")
        assertEquals(null to DeviceExt("V"), build(zeros).let { it.ifa to it.ext })
        // A vendor id in that same form leaves ext null as well.
        assertNull(build(zeros.copy(vendorId = "00000000-0000-0000-0000-000000000000")).ext)
        // tfua alone clears ifa, ext and geo, even with a valid location.
        val tfua = build(consent = none.copy(tfua = true), geo = DeviceGeoLocation(1.0, 2.0, null, 1))
        assertEquals(listOf(null, null, null), listOf(tfua.ifa, tfua.ext, tfua.geo))
    }

    @Test
    fun coordinatesAreValidatedAndRounded() {
        fun geo(lat: Double, lon: Double, precision: Int?) =
            build(geo = DeviceGeoLocation(lat, lon, precision, 1)).geo?.let { listOf(it.lat, it.lon) }
        // NaN and out-of-range values drop geo entirely. The bounds ±90 and ±180 are inclusive, as
        // the -90.0, 180.0 case shows.
        assertNull(geo(Double.NaN, 0.0, null))
        assertNull(geo(90.5, 0.0, null))
        assertNull(geo(0.0, -180.5, null))
        assertEquals(listOf(-90.0, 180.0), geo(-90.0, 180.0, null))
        assertEquals(listOf(35.681, 139.767), geo(35.681236, 139.767125, 3))
        // A precision of 9 still gives six decimals, so 35.6812364 becomes 35.681236.
        assertEquals(listOf(35.681236, 139.767125), geo(35.6812364, 139.7671251, 9))
        // A precision of -1 rounds to whole degrees, so 35.681236 becomes 36.0. A null precision
        // keeps the value unchanged.
        assertEquals(listOf(36.0, 140.0), geo(35.681236, 139.767125, -1))
        assertEquals(listOf(35.6812364, 139.7671251), geo(35.6812364, 139.7671251, null))
    }

    @Test
    fun deviceDataConsentNeedsPurposeOneOnlyUnderGdpr() {
        // Each pair is (gdprApplies, purpose consents string).
        val cases = listOf(null to null, false to "0", true to null, true to "0", true to "", true to "10")
        // Only gdprApplies true blocks, and only when the string does not start with 1: null, "0"
        // and "" are refused, and "10" is allowed.
        assertEquals(listOf(true, true, false, false, false, true), cases.map { DeviceDataConsent.isAllowed(it.first, it.second) })
    }

    @Test
    fun consentReaderReadsStoredIabKeys() {
        prefs.edit().putInt("IABTCF_gdprApplies", 0).putString("IABTCF_TCString", "tc")
            .putString("IABTCF_AddtlConsent", "ac").putString("IABGPP_HDR_GppString", "gpp")
            .putString("IABGPP_GppSID", "2_7").commit()
        // coppa and tfua come from the arguments, and everything else comes from the stored IAB
        // keys.
        val signals = ConsentReader.read(app, coppa = true, tfua = true)
        // The flags become 1 and 1, and gdprApplies 0 and the four strings are copied as stored.
        assertEquals(ConsentSignals(1, 1, 0, "tc", "ac", "gpp", "2_7"), signals)
        // toAdConsent turns the integers into booleans: 1 becomes true and 0 becomes false.
        assertEquals(AdConsent(true, true, false, "tc", "ac", "gpp", "2_7"), toAdConsent(signals))
    }
}
