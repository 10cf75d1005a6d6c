// Shared body of the stand-ins for the ad SDK maker's mediator adapters (AdColony, Vungle), which
// no registry serves. Ad services are not rebuilt: a mediator logs its configuration, remembers
// the GDPR flag and leaves the ad request as it is.
package com.melrelix.playwiresdk_standin

import android.util.Log
import com.google.android.gms.ads.doubleclick.PublisherAdRequest
import com.melrelix.playwiresdk.PWAdMediator

open class StandInMediator : PWAdMediator() {
    var gdprEnabled = false
        private set

    override fun initialize() {
        Log.i(javaClass.simpleName, "initialize(): config=$config")
    }

    override fun enableGDPR() {
        gdprEnabled = true
    }

    override fun configureRequestBuilder(requestBuilder: PublisherAdRequest.Builder) {}
}
