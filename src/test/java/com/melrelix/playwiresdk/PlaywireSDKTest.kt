/*
 * Checks PlaywireSDK against one JSON config holding two server configs, two ad units and one
 * mediator entry, covering parsing, mediator registration, bidding and the consent request. The
 * recorder classes are registered by class, so the SDK builds them itself. They keep every
 * instance or bid in static companion lists, which setUp clears before each test. Loading a config
 * and registering a class both change shared SDK state, so each test loads a config of its own
 * before using the SDK. The consent test goes through a helper that runs the main looper until the
 * request's callback has had its chance to fire.
 */
package com.melrelix.playwiresdk

import android.app.Activity
import android.os.Looper
import com.google.android.gms.ads.doubleclick.PublisherAdRequest
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd
import com.pelrerex.coolmath.TestHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Records what PlaywireSDK asks of a mediator. */
class RecordingMediator : PWAdMediator() {
    /**
     * Each instance adds itself as it is built, so a test can reach the instances the SDK created
     * internally.
     */
    companion object { val created = mutableListOf<RecordingMediator>() }
    init { created.add(this) }
    var initialized = false
    var gdpr = false
    val configured = mutableListOf<PublisherAdRequest.Builder>()
    override fun initialize() { initialized = true }
    override fun enableGDPR() { gdpr = true }
    override fun configureRequestBuilder(requestBuilder: PublisherAdRequest.Builder) { configured.add(requestBuilder) }
}

/** Bids for every unit config it is asked about, with a builder of its own. */
class RecordingBidder : PWAdBidder {
    /**
     * Each bid is recorded before the callback receives it, so the test can compare it with what
     * the slot kept.
     */
    companion object { val bids = mutableListOf<PWAdBid>() }
    override fun requestBid(serverConfig: PWAdServerConfig, adUnitConfig: PWAdUnitConfig, callback: (PWAdBid?) -> Unit) {
        // Calls back before returning, so the slot's load has finished by the time load returns.
        callback(PWAdBid(PublisherAdRequest.Builder()).also { bids.add(it) })
    }
}

@RunWith(RobolectricTestRunner::class)
class PlaywireSDKTest {
    /**
     * One server config has a host and a timeout and the other has neither. "unit" has one unit
     * config bound to the first server, while "plain" has no unit configs and no gadSizes. The
     * mediator entry carries that network's own keys.
     */
    private val config = """{
      "serverConfigs": [{"name": "prebid", "serverType": "Prebid", "host": "https://prebid.ads.example", "timeout": 1500},
                        {"name": "bare", "serverType": "Prebid"}],
      "adUnits": [{"name": "unit", "adUnitConfigs": [{"serverConfig": "prebid", "adUnitId": "a1", "adSizes": [{"width": 320, "height": 50}]}],
                   "strategy": "FirstLook", "mode": "Interstitial", "gadUnitId": "/1/unit"},
                  {"name": "plain", "strategy": "FirstLook", "mode": "Interstitial", "gadUnitId": "/1/plain"}],
      "mediators": [{"type": "AdColony", "adcolony_appId": "app1", "adcolony_zones": ["z1", "z2"]}]
    }"""

    @Before
    fun setUp() {
        // The lists are static and outlive a test, so without this, instances and bids from
        // earlier tests would break the single() and isEmpty() checks.
        RecordingMediator.created.clear()
        RecordingBidder.bids.clear()
    }

    @Test
    fun configParsesUnitsServersAndMediatorsWithOptionalFieldsMissing() {
        PlaywireSDK.loadFromString(config)
        // Names come back in the order of the JSON.
        assertEquals(listOf("unit", "plain"), PlaywireSDK.adUnitNames())
        val unit = PlaywireSDK.adUnitAt("unit")!!
        assertEquals(PWAdSize(320, 50), unit.adUnitConfigs!![0].adSizes!![0])
        assertEquals(PWAdMode.Interstitial, unit.mode)
        // A field missing from the JSON stays null rather than becoming an empty list.
        assertNull(unit.gadSizes)
        // With no unit configs, PWAdSlot has nothing to ask a bidder about for this unit.
        assertNull(PlaywireSDK.adUnitAt("plain")!!.adUnitConfigs)
        assertEquals(1500, PlaywireSDK.serverConfigAt("prebid")!!.timeout)
        // "bare" gives only a name and a type, so host is null.
        assertNull(PlaywireSDK.serverConfigAt("bare")!!.host)
        // Lookup by name is case-sensitive: "Unit" does not find "unit".
        assertNull(PlaywireSDK.adUnitAt("Unit"))
    }

    @Test
    fun mediatorsRegisteredBeforeOrAfterLoadGetGdprAndConfigureRequests() {
        // An empty object leaves no mediator entry, so the registration that follows finds no
        // config to initialize with.
        PlaywireSDK.loadFromString("{}")
        PlaywireSDK.setMediatorClassForMediatorType(RecordingMediator::class, PWAdMediatorType.AdColony)
        PlaywireSDK.loadFromString(config)
        PlaywireSDK.setMediatorClassForMediatorType(RecordingMediator::class, PWAdMediatorType.AdColony)
        PlaywireSDK.setMediatorClassForMediatorType(RecordingMediator::class, PWAdMediatorType.Vungle)
        // Three instances in order of creation: registered before the config, registered after it,
        // and registered for a type the config has no entry for. Only the second is initialized.
        val (before, after, noConfig) = RecordingMediator.created
        assertEquals(listOf(false, true, false), listOf(before.initialized, after.initialized, noConfig.initialized))
        // The parsed mediator entry is handed to that mediator as its config.
        assertEquals("app1", after.config!!.adcolony_appId)

        PlaywireSDK.enableGDPR()
        // GDPR reaches every registered mediator, whether it was initialized or not.
        assertTrue(RecordingMediator.created.all { it.gdpr })
        var loaded = false
        // "plain" has no unit configs, so load needs no bidder and its callback runs at once.
        val slot = PWAdSlot("plain")
        slot.load { loaded = true }
        assertTrue(loaded)
        // Each mediator configures exactly one builder, and it is the very builder the slot keeps;
        // with no bid, that builder is a fresh one.
        assertTrue(RecordingMediator.created.all { it.configured.single() === slot.requestBuilder })
    }

    @Test
    fun slotUsesTheRegisteredBiddersBidAndTheInterstitialGetsTheUnitsId() {
        PlaywireSDK.loadFromString(config)
        // No bidder is registered yet, so the unit's one unit config is skipped and no bid is
        // requested.
        val withoutBidder = PWAdSlot("unit")
        withoutBidder.load {}
        assertTrue(RecordingBidder.bids.isEmpty())

        // Registered by class; the SDK creates the RecordingBidder itself through its constructor
        // without arguments.
        PlaywireSDK.setBidderClassForServerType(RecordingBidder::class, PWAdServerType.Prebid)
        val slot = PWAdSlot("unit")
        var calledBack = false
        slot.load { calledBack = true }
        assertTrue(calledBack)
        // With a single bid, that bid's builder, the same object, becomes the slot's request
        // builder.
        assertSame(RecordingBidder.bids.single().value, slot.requestBuilder)

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val interstitial = PublisherInterstitialAd(activity)
        PWAdInterstitialHelper.loadInterstitial(slot, interstitial)
        // Runs the queued main-thread work so that the load started above can finish before
        // isLoaded is read.
        shadowOf(Looper.getMainLooper()).idle()
        // The interstitial takes the unit's gadUnitId from the config.
        assertEquals("/1/unit", interstitial.adUnitId)
        assertTrue(interstitial.isLoaded)
    }

    /**
     * Sets the debug settings, starts a consent request and idles the main looper. It returns the
     * result the callback got, or null if the callback never ran. With stepOffline, one task runs
     * while still online and then the network drops, so a later step of the request fails.
     */
    private fun consent(activity: Activity, debug: PWUMPDebug?, stepOffline: Boolean = false): PWUMPManager.Result? {
        var result: PWUMPManager.Result? = null
        PlaywireSDK.umpManager.debug = debug
        PlaywireSDK.umpManager.requestConsent(activity) { result = it }
        if (stepOffline) {
            shadowOf(Looper.getMainLooper()).runOneTask()
            TestHost.setOnline(false)
        }
        shadowOf(Looper.getMainLooper()).idle()
        return result
    }

    @Test
    fun consentRequestReportsEachResult() {
        TestHost.setOnline(true)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        PlaywireSDK.loadFromString(config)
        PlaywireSDK.setMediatorClassForMediatorType(RecordingMediator::class, PWAdMediatorType.AdColony)
        // eea forces the EEA location, adds a test device and resets the stored info on each
        // request. eeaKept forces the same location without resetting.
        val eea = PWUMPDebug.PWUMPDebugBuilder(activity).forcingEEALocation().addTestDeviceHashedId("TEST").resettingInfo().build()
        val eeaKept = PWUMPDebug.PWUMPDebugBuilder(activity).forcingEEALocation().build()

        // Acquiring consent also enables GDPR on the mediator registered before the request.
        assertEquals(PWUMPManager.Result.ConsentAquired, consent(activity, eea))
        assertTrue(RecordingMediator.created.single().gdpr)
        // Without the reset, the consent acquired just before still counts, so none is required.
        assertEquals(PWUMPManager.Result.ConsentNotRequired, consent(activity, eeaKept))
        // Outside the EEA there is no form to show.
        assertEquals(PWUMPManager.Result.FormNotAvailable, consent(activity, PWUMPDebug.PWUMPDebugBuilder(activity).forcingNotEEALocation().build()))
        // The first step runs online and the rest offline, so the form fails to load.
        assertEquals(PWUMPManager.Result.FormNotLoaded, consent(activity, eea, stepOffline = true))
        // The network is still down from the step before, so the request itself fails.
        assertEquals(PWUMPManager.Result.RequestError, consent(activity, eea))
        TestHost.setOnline(true)
        activity.finish()
        // Back online, but with the activity finishing, the consent is not acquired.
        assertEquals(PWUMPManager.Result.ConsentNotAquired, consent(activity, eea))
    }
}
