package com.melrelix.playwiresdk

import com.google.android.gms.ads.doubleclick.PublisherAdRequest

/**
 * Adapter to one mediated ad network. PlaywireSDK builds it with no arguments, then sets config
 * and calls initialize() when a matching mediator config is loaded.
 */
abstract class PWAdMediator {
    var config: PWAdMediatorConfig? = null

    abstract fun initialize()
    abstract fun enableGDPR()
    abstract fun configureRequestBuilder(requestBuilder: PublisherAdRequest.Builder)
}
