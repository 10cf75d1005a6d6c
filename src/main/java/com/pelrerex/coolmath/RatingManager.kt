/*
 * Decides when to prompt for a rating, using counters and flags stored in SharedPreferences, and
 * records the user's answer. incrementUseCount counts uses and resets all of the state whenever
 * the stored version is not "1.0.1". ratingConditionsHaveBeenMet returns true only after at least
 * one day since first use, at least three uses, two days since the last reminder, an active
 * network, and no earlier decline or rating. Every method writes through one shared editor.
 */
package com.pelrerex.coolmath

import android.content.SharedPreferences

class RatingManager(private val preferences: SharedPreferences) {
    /**
     * Shared by all methods. A put without apply, such as the first-use date below, is only
     * persisted when a later method calls apply.
     */
    private val editor: SharedPreferences.Editor = preferences.edit()

    companion object {
        private const val CURRENT_VERSION_KEY = "CURRENT_VERSION_KEY"
        private const val FIRST_USE_DATE_KEY = "RATING_FIRST_USE_DATE_KEY"
        private const val USE_COUNT_KEY = "RATING_USE_COUNT"
        private const val RATED_CURRENT_VERSION_KEY = "RATED_CURRENT_VERSION_KEY"
        private const val DECLINED_TO_RATE_KEY = "DECLINED_TO_RATE_KEY"
        private const val REMINDER_REQUEST_DATE_KEY = "REMINDER_REQUEST_DATE_KEY"
        private const val DAYS_UNTIL_PROMPT = 1
        private const val USES_UNTIL_PROMPT = 3
        private const val TIME_BEFORE_REMINDING = 2
    }

    fun ratingConditionsHaveBeenMet(): Boolean {
        // A stored value of 0 means unset. The current time is recorded (but not applied), and
        // elapsed time is then about 0, so this call returns false at the first check.
        val dateOfFirstUse = preferences.getLong(FIRST_USE_DATE_KEY, 0L).let {
            if (it == 0L) {
                val now = System.currentTimeMillis()
                editor.putLong(FIRST_USE_DATE_KEY, now)
                now
            } else {
                it
            }
        }
        val today = System.currentTimeMillis()
        val elapsedMilliseconds = today - dateOfFirstUse
        val millisecondsPerDay = 86400000

        // With one day this is 86,400,000 ms. The product is computed as an Int, which holds up to
        // 24 days (2,073,600,000) but overflows at 25.
        if (elapsedMilliseconds < DAYS_UNTIL_PROMPT * millisecondsPerDay) {
            return false
        }

        if (preferences.getInt(USE_COUNT_KEY, 0) < USES_UNTIL_PROMPT) {
            return false
        }

        // When no reminder has been requested the stored value is 0, so the difference is the full
        // epoch time, which is far past two days, and this check passes.
        if (today - preferences.getLong(REMINDER_REQUEST_DATE_KEY, 0L) <
            TIME_BEFORE_REMINDING * millisecondsPerDay
        ) {
            return false
        }

        if (!MainApplication.isConnectedToNetwork()) {
            return false
        }

        if (preferences.getBoolean(DECLINED_TO_RATE_KEY, false)) {
            return false
        }

        if (preferences.getBoolean(RATED_CURRENT_VERSION_KEY, false 	)) {
            return false
        }

        return true
    }

    fun declineToRate() {
        editor.putBoolean(DECLINED_TO_RATE_KEY, true)
        editor.apply()
    }

    fun rate() {
        editor.putBoolean(RATED_CURRENT_VERSION_KEY, true)
        editor.apply()
    }

    fun remindLater() {
        editor.putLong(REMINDER_REQUEST_DATE_KEY, System.currentTimeMillis())
        editor.apply()
    }

    /**
     * A missing key gives "", which does not match, so the first call resets the state and sets
     * the count to 1. With a matching version, the third call raises the count to 3, which meets
     * USES_UNTIL_PROMPT.
     */
    fun incrementUseCount() {
        val versionName = preferences.getString(CURRENT_VERSION_KEY, "")
        if (versionName.equals("1.0.1")) {
            val useCount = preferences.getInt(USE_COUNT_KEY, 0)
            editor.putInt(USE_COUNT_KEY, useCount + 1)
        } else {
            // A new version restarts everything: the first-use date, the count, both answer flags,
            // and the reminder time.
            editor.putString(CURRENT_VERSION_KEY, "1.0.1")
            editor.putLong(FIRST_USE_DATE_KEY, System.currentTimeMillis())
            editor.putInt(USE_COUNT_KEY, 1)
            editor.putBoolean(RATED_CURRENT_VERSION_KEY, false)
            editor.putBoolean(DECLINED_TO_RATE_KEY, false)
            editor.putLong(REMINDER_REQUEST_DATE_KEY, 0L)
        }
        editor.apply()
    }
}
