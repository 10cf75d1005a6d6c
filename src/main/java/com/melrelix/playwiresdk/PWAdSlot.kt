package com.melrelix.playwiresdk

import com.google.android.gms.ads.doubleclick.PublisherAdRequest

/**
 * One ad request for the named ad unit. load() collects the bids of the registered bidders, then
 * builds requestBuilder and calls back.
 */
class PWAdSlot(val adUnitName: String) {
    internal var requestBuilder = PublisherAdRequest.Builder()

    /**
     * Configs whose server config or bidder is missing are skipped, so with no bidder the callback
     * runs at once. The first bid's builder is used, else a new one; the mediators configure it.
     */
    fun load(callback: () -> Unit) {
        val bids = mutableListOf<PWAdBid>()
        val group = DispatchGroup()
        PlaywireSDK.adUnitAt(adUnitName)?.adUnitConfigs?.forEach { adUnitConfig ->
            val serverConfig = PlaywireSDK.serverConfigAt(adUnitConfig.serverConfig) ?: return@forEach
            val bidder = PlaywireSDK.getBidderForServerType(serverConfig.serverType) ?: return@forEach
            group.enter()
            bidder.requestBid(serverConfig, adUnitConfig) { bid ->
                synchronized(bids) { bid?.let { bids.add(it) } }
                group.leave()
            }
        }
        group.notify {
            val builder = synchronized(bids) { bids.firstOrNull()?.value } ?: PublisherAdRequest.Builder()
            PlaywireSDK.configureRequestBuilder(builder)
            requestBuilder = builder
            callback()
        }
    }
}
