/*
 * Loads and shows a preroll interstitial ad, holding at most one ad object at a time. Construction
 * reads the SDK config from an asset file, registers two mediators and starts the first request.
 * requestInterstitial skips itself while a load is running or an ad is already loaded; otherwise
 * the slot's load block builds a new ad with this class as its listener.
 * displayInterstitialIfNeeded either shows that ad and keeps the caller's callback until
 * onAdClosed or onAdFailedToLoad, or answers false at once. Each listener event clears the loading
 * flag or logs an analytics event.
 */
package com.pelrerex.coolmath

import android.app.Activity
import android.util.Log
import com.pelrerex.coolmath.utils.AnalyticsManager
import com.flurry.android.FlurryAgent
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd
import com.melrelix.playwiresdk.PWAdInterstitialHelper
import com.melrelix.playwiresdk.PWAdSlot
import com.melrelix.playwiresdk.PlaywireSDK
import com.melrelix.playwiresdk_adcolony.PWAdMediator_AdColony
import com.melrelix.playwiresdk_vungle.PWAdMediator_Vungle
import com.ironsource.mediationsdk.IronSource

class AdManager(val context: Activity): AdListener() {

    companion object {
        const val PLACEMENT_INTERSTITIAL = "game_preroll_interstitial_playwiresdk"
    }

    private lateinit var adSlot: PWAdSlot
    /**
     * Pending answer for the caller of displayInterstitialIfNeeded, stored only when an ad is
     * actually shown; true means the ad was closed, false means the load failed.
     */
    var callback: ((gotoNext: Boolean) -> Unit)? = null
    /**
     * In this class it is set only after a load starts, and cleared only in onAdLoaded and
     * onAdFailedToLoad, so it blocks overlapping requests.
     */
    var isLoading: Boolean = false
    private lateinit var mInterstitialAd: PublisherInterstitialAd

    init {
        configure()
    }

    private fun configure() {
        Log.i("Ads", "configure()")
        PlaywireSDK.loadFromAssetFile(context, "playwireconfig.json")

        val unitName = PlaywireSDK.adUnitNames()
        Log.d("Ads", "PlaywireSDK.adUnitNames = $unitName")

        PWAdMediator_AdColony.register(context)
        PWAdMediator_Vungle.register(context)

        requestInterstitial()
    }

    fun requestInterstitial() {
        if (isLoading) {
            Log.i("Ads", "this request was cancelled because another request is being loaded")
            return
        }
        // The isInitialized check is required because the ad is created inside the slot's load
        // block, and reading a lateinit before that throws.
        if (this::mInterstitialAd.isInitialized && mInterstitialAd.isLoaded) {
            Log.i("Ads", "this request was cancelled because the ad is ready to be shown")
            return
        }

        Log.i("Ads", "requestInterstitial(): playWireAdUnitName=$PLACEMENT_INTERSTITIAL")
        // Each accepted request replaces the slot and, in its load block, the ad object as well.
        adSlot = PWAdSlot(PLACEMENT_INTERSTITIAL)
        adSlot.load {
            mInterstitialAd = PublisherInterstitialAd(context)
            mInterstitialAd.adListener = this

            PWAdInterstitialHelper.loadInterstitial(adSlot, mInterstitialAd)

            logFlurryEvent(AnalyticsManager.EVENT_AD_REQUESTED)
        }

        isLoading = true
    }

    fun displayInterstitialIfNeeded(callback: ((gotoNext: Boolean) -> Unit)) {
        // Comparing with true counts any value other than true, including null, as disabled.
        val adsAreEnabled = MainApplication.configurationManager.adsAreEnabled == true
        if (!adsAreEnabled) {
            Log.i("Ads", "displayInterstitialIfNeeded(): adsAreEnabled=$adsAreEnabled")
            callback.invoke(false)
            return
        }

        val interstitialAdIsLoaded = this::mInterstitialAd.isInitialized && mInterstitialAd.isLoaded
        val shouldDisplayInterstitial =
            MainApplication.configurationManager.shouldDisplayInterstitial
        Log.i(
            "Ads",
            "displayInterstitialIfNeeded(): adsAreEnabled=$adsAreEnabled, interstitialAdIsLoaded=$interstitialAdIsLoaded, shouldDisplayInterstitial=$shouldDisplayInterstitial"
        )

        // Three outcomes: display allowed and ad loaded means show it and answer later from
        // onAdClosed; display allowed but not loaded records a missed impression and answers false
        // now; display not allowed answers false now.
        if (shouldDisplayInterstitial) {
            if (interstitialAdIsLoaded) {
                Log.d("Ads", "Try to display interstitial.")
                MainApplication.configurationManager.trackAdImpression()
                this.callback = callback
                mInterstitialAd.show()
            } else {
                Log.d("Ads", "Failed to display interstitial. Ad wasn't ready.")
                MainApplication.configurationManager.trackAdImpressionMissed()
                callback.invoke(false)
            }
        } else {
            Log.d("Ads", "Skip displaying interstitial.")
            callback.invoke(false)
        }
    }

    /**
     * Reads mInterstitialAd, so it may only run after the slot's load block has created the ad, as
     * it does for every call in this class. Entries in map are added last and replace base keys of
     * the same name.
     */
    private fun logFlurryEvent(eventName: String, map: Map<String, String>? = null) {
        val params = mutableMapOf<String, String>()
        params["placement_name"] = PLACEMENT_INTERSTITIAL
        params["ad_unit_id"] = mInterstitialAd.adUnitId

        val responseInfo = mInterstitialAd.responseInfo
        // The network name is added only when the response and its adapter class name are both
        // present.
        if (responseInfo != null) {
            val mediationAdapterClassName = responseInfo.mediationAdapterClassName
            if (mediationAdapterClassName != null) {
                params["ad_network_name"] = mediationAdapterClassName
            }
        }

        if (map != null) {
            params.putAll(map)
        }

        Log.d("Ads", "logEvent(eventName=$eventName) with params = $params")
        FlurryAgent.logEvent(eventName, params)
    }

    override fun onAdLoaded() {
        Log.i("Ads", "onAdLoaded()")
        isLoading = false
        Log.d("Ads", "onAdLoaded(). responseInfo=" + mInterstitialAd.responseInfo);
        logFlurryEvent(AnalyticsManager.EVENT_AD_RECEIVED)
    }

    override fun onAdFailedToLoad(error: LoadAdError) {
        Log.i("Ads", "onAdFailedToLoad()")
        isLoading = false
        // The full error details only go to the log; the analytics event gets just the error code.
        val error_params = mapOf(
            "errorDomain" to error.domain,
            "errorCode" to error.code,
            "errorMessage" to error.message,
            "errorCause" to error.cause
        )
        Log.e("Ads", error_params.toString())
        logFlurryEvent(AnalyticsManager.EVENT_AD_FAILED, mapOf("ad_error_msg" to error.code.toString()))
        // A caller waiting on a shown ad gets false; with no waiting caller nothing is invoked.
        callback?.invoke(false)
    }

    override fun onAdOpened() {
        Log.i("Ads", "onAdOpened()")
        logFlurryEvent(AnalyticsManager.EVENT_AD_DISPLAYED)
    }

    override fun onAdClicked() {
        Log.i("Ads", "onAdClicked()")
        logFlurryEvent(AnalyticsManager.EVENT_AD_TAPPED)
    }

    override fun onAdLeftApplication() {
        Log.i("Ads", "onAdLeftApplication()")
    }

    override fun onAdClosed() {
        Log.i("Ads", "onAdClosed()")
        // The next ad is requested before the caller moves on, so preloading starts right away.
        // The caller is answered once: a failed load of that next ad does not reach it again.
        val callback = this.callback
        this.callback = null
        requestInterstitial()
        callback?.invoke(true)
    }

    /**
     * Passes the activity given to the constructor on to IronSource.onResume.
     */
    fun handleResume() {
        IronSource.onResume(context)
    }

    /**
     * Passes the same activity on to IronSource.onPause.
     */
    fun handlePause() {
        IronSource.onPause(context)
    }
}
