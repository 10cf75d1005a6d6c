/*
 * Describes when an interstitial ad should show, based on counted game actions; getInstance always
 * returns HangmanAdsDisplayRules built on the default shared preferences.
 */
package com.pelrerex.coolmath.miniapps

import android.content.Context
import android.preference.PreferenceManager

interface AdDisplayRule {
    val adDisplayThreshold: Int
    fun shouldDisplayInterstitial(): Boolean
    fun trackGameAction()

    companion object {
        fun getInstance(context: Context): AdDisplayRule {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            return HangmanAdsDisplayRules(preferences)
        }
    }

}
