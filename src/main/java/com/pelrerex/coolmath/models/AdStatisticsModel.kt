/*
 * Mutable play and missed-impression counters, plus an interstitial-shown flag.
 */
package com.pelrerex.coolmath.models

internal data class AdStatisticsModel(
    var playCount: Int = 0,
    var adImpressionMissedCount: Int = 0,
    var anInterstitialWasShown: Boolean = false
)
