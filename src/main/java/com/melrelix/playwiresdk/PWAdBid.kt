/*
 * Holds a mutable PublisherAdRequest.Builder from the Google Mobile Ads SDK.
 */
package com.melrelix.playwiresdk

import com.google.android.gms.ads.doubleclick.PublisherAdRequest

class PWAdBid(var value: PublisherAdRequest.Builder) {

}
