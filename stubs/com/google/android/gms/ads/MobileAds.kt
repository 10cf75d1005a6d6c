// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads, 19.x API), which no registry
// serves at a version with LoadAdError. No ad server is reachable here: an interstitial with an ad
// unit id loads, one without fails, and a shown ad opens and closes at once.
package com.google.android.gms.ads

import android.content.Context

object MobileAds {
    fun initialize(context: Context) {}
}

open class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(error: LoadAdError) {}
    open fun onAdOpened() {}
    open fun onAdClicked() {}
    open fun onAdLeftApplication() {}
    open fun onAdClosed() {}
}

class LoadAdError(val code: Int, val message: String, val domain: String, val cause: LoadAdError?)

class ResponseInfo(val mediationAdapterClassName: String?)
