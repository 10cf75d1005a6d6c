// Stand-in for the ad SDK maker's Vungle adapter, which no registry serves. Ad services are not rebuilt:
// it logs its configuration, remembers the GDPR flag and leaves the ad request as it is.
package com.melrelix.playwiresdk_vungle

import android.content.Context
import android.util.Log
import com.google.android.gms.ads.doubleclick.PublisherAdRequest
import com.melrelix.playwiresdk.PWAdMediator
import com.melrelix.playwiresdk.PWAdMediatorType
import com.melrelix.playwiresdk.PlaywireSDK

class PWAdMediator_Vungle : PWAdMediator() {
    companion object {
        fun register(context: Context) {
            PlaywireSDK.setMediatorClassForMediatorType(PWAdMediator_Vungle::class, PWAdMediatorType.Vungle)
        }
    }

    var gdprEnabled = false
        private set

    override fun initialize() {
        Log.i("PWAdMediator_Vungle", "initialize(): config=$config")
    }

    override fun enableGDPR() {
        gdprEnabled = true
    }

    override fun configureRequestBuilder(requestBuilder: PublisherAdRequest.Builder) {}
}
