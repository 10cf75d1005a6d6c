/*
 * Ways an ad unit is shown; Interstitial is the only one.
 */
package com.melrelix.playwiresdk

enum class PWAdMode {
    Interstitial
}
