package com.pelrerex.coolmath.miniapps

import android.content.SharedPreferences
import android.util.Log

class HangmanAdsDisplayRules(private val preferences: SharedPreferences): AdDisplayRule {

    //TODO: save count in preferences in persistence storage rather than in memory

    private var count = 0
    override val adDisplayThreshold = 4

    /**
     * True from the threshold-th action until the next action resets the count.
     */
    override fun shouldDisplayInterstitial(): Boolean {
        return count >= adDisplayThreshold
    }

    /**
     * With a threshold of 4, actions 1 to 4 raise the count to 4, and action 5 resets it to 0 and
     * then to 1.
     */
    override fun trackGameAction() {
        if (count >= adDisplayThreshold)
            count = 0
        count++
        Log.i("AdDisplayRules", "game action count $count")
    }

}
