package com.melrelix.playwiresdk

import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd

object PWAdInterstitialHelper {
    /**
     * Gives the interstitial its ad unit's Google ad unit id, when the unit is known, and loads the
     * slot's request into it.
     */
    fun loadInterstitial(slot: PWAdSlot, interstitialAd: PublisherInterstitialAd) {
        PlaywireSDK.adUnitAt(slot.adUnitName)?.let { interstitialAd.adUnitId = it.gadUnitId }
        interstitialAd.loadAd(slot.requestBuilder.build())
    }
}
