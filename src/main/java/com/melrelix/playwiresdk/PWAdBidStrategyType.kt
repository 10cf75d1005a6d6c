/*
 * Bid strategies an ad unit's config can name; FirstLook is the only one.
 */
package com.melrelix.playwiresdk

enum class PWAdBidStrategyType {
    FirstLook
}
