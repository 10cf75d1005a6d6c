package com.pelrerex.coolmath

import android.content.SharedPreferences
import com.pelrerex.coolmath.utils.AnalyticsManager

/**
 * Decides when to ask for push notifications, keeping its state in the given preferences. Like
 * RatingManager, all methods share one editor.
 */
class PushManager(private val preferences: SharedPreferences) {
    private val editor: SharedPreferences.Editor = preferences.edit()

    companion object {
        private const val PROMPT_COUNT_KEY = "PUSH_PROMPT_COUNT_KEY"
        private const val LAST_PROMPT_DATE_KEY = "PUSH_LAST_PROMPT_DATE_KEY"
        private const val REGISTERED_KEY = "PUSH_REGISTERED_KEY"
        private const val DECLINED_KEY = "PUSH_DECLINED_KEY"
        private const val DAYS_BETWEEN_PROMPTS = 1
    }

    /**
     * Never again once the user registered or declined; otherwise on the first start and then
     * once a day at most.
     */
    fun promptConditionsHaveBeenMet(): Boolean {
        if (preferences.getBoolean(REGISTERED_KEY, false) || preferences.getBoolean(DECLINED_KEY, false)) {
            return false
        }
        val lastPrompt = preferences.getLong(LAST_PROMPT_DATE_KEY, 0L)
        return lastPrompt == 0L || System.currentTimeMillis() - lastPrompt >= DAYS_BETWEEN_PROMPTS * 86400000L
    }

    fun prompt() {
        editor.putInt(PROMPT_COUNT_KEY, preferences.getInt(PROMPT_COUNT_KEY, 0) + 1)
        editor.putLong(LAST_PROMPT_DATE_KEY, System.currentTimeMillis())
        editor.apply()
    }

    /**
     * The "No" button is offered from the second prompt on.
     */
    fun shouldAllowDecline(): Boolean {
        return preferences.getInt(PROMPT_COUNT_KEY, 0) > 1
    }

    fun register() {
        editor.putBoolean(REGISTERED_KEY, true)
        editor.apply()
        AnalyticsManager.logEvent(AnalyticsManager.EVENT_PUSH_REGISTRATION_SUCCESS)
    }

    fun declineToNotify() {
        editor.putBoolean(DECLINED_KEY, true)
        editor.apply()
    }

    fun reset() {
        editor.remove(PROMPT_COUNT_KEY)
        editor.remove(LAST_PROMPT_DATE_KEY)
        editor.remove(REGISTERED_KEY)
        editor.remove(DECLINED_KEY)
        editor.apply()
    }
}
