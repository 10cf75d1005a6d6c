package com.melrelix.playwiresdk

/**
 * Bids for one ad unit config on the ad server of its server type. Implementations are handed in
 * by the SDK's caller through PlaywireSDK.setBidderClassForServerType and need a constructor
 * without arguments. The callback gets the bid, or null when there is none.
 */
interface PWAdBidder {
    fun requestBid(serverConfig: PWAdServerConfig, adUnitConfig: PWAdUnitConfig, callback: (PWAdBid?) -> Unit)
}
