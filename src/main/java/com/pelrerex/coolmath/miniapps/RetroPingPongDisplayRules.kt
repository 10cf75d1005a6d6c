/*
 * An ad rule that keeps a play counter in SharedPreferences, so the count survives restarts, and
 * asks for an interstitial once every three tracked actions.
 */
package com.pelrerex.coolmath.miniapps

import android.content.SharedPreferences
import android.util.Log

public class RetroPingPongDisplayRules(private val preferences: SharedPreferences) : AdDisplayRule {

    companion object {
        const val PLAY_COUNT_KEY = "retropingpong_play_count"
    }


    override fun shouldDisplayInterstitial(): Boolean {
        // True once the stored count has reached 3, which happens right after the third action.
        return preferences.getInt(PLAY_COUNT_KEY, 0) >= adDisplayThreshold
    }

    override fun trackGameAction() {
        val current = preferences.getInt(PLAY_COUNT_KEY, 0)
        // A count at the threshold starts over. A stored 3 becomes 0 and is saved as 1, so stored
        // values cycle 1, 2, 3.
        var count = if (current >= adDisplayThreshold) 0 else current;
        count++;
        Log.i("AdDisplayRules", "game action count $count")
        // apply updates the in-memory value at once and writes to disk in the background.
        preferences.edit().putInt(PLAY_COUNT_KEY, count).apply()
    }


    override val adDisplayThreshold: Int get() {
        return 3
    }
}
