// Stand-in for the Google Mobile Ads SDK's Ad Manager interstitial (see MobileAds.kt). Results are
// posted to the main thread, as the real SDK delivers them.
package com.google.android.gms.ads.doubleclick

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.ResponseInfo

class PublisherAdRequest private constructor() {
    class Builder {
        fun build() = PublisherAdRequest()
    }
}

class PublisherInterstitialAd(val context: Context) {
    var adListener: AdListener? = null
    var adUnitId: String = ""
    var isLoaded = false
        private set
    var responseInfo: ResponseInfo? = null
        private set
    private val handler = Handler(Looper.getMainLooper())

    /**
     * The request is ignored here, unlike the real SDK, which sends its targeting with the ad
     * request.
     */
    fun loadAd(request: PublisherAdRequest) {
        handler.post {
            if (adUnitId.isEmpty()) {
                adListener?.onAdFailedToLoad(LoadAdError(1, "The ad unit id is missing.", "com.google.android.gms.ads", null))
            } else {
                isLoaded = true
                responseInfo = ResponseInfo(null)
                adListener?.onAdLoaded()
            }
        }
    }

    fun show() {
        if (!isLoaded) return
        isLoaded = false
        handler.post {
            adListener?.onAdOpened()
            adListener?.onAdClosed()
        }
    }
}
