/*
 * Tests the preference-backed rules that decide when to ask for a rating, prompt for push and show
 * Hangman or ping-pong interstitials, and checks what AnalyticsManager writes under the
 * FlurryAgent log tag. Instead of waiting, the tests write stored timestamps directly into the
 * preferences to move them into the past.
 */
package com.pelrerex.coolmath

import com.pelrerex.coolmath.miniapps.HangmanAdsDisplayRules
import com.pelrerex.coolmath.miniapps.RetroPingPongDisplayRules
import com.pelrerex.coolmath.models.MenuContentType
import com.pelrerex.coolmath.models.MenuModelIdiomAware
import com.pelrerex.coolmath.utils.AnalyticsManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val prefs get() = TestHost.preferences()
    /**
     * One day in milliseconds, used to backdate stored timestamps.
     */
    private val day = 86400000L

    @Before
    fun setUp() = TestHost.prepare()

    @Test
    fun ratingPromptNeedsADayThreeUsesNoRecentReminderANetworkAndNoAnswerYet() {
        // The prompt needs both a first-use date at least a day old and three uses. One use fails
        // even after backdating by two days, and three uses pass. Being offline, a recent
        // remindLater or a decline then blocks it, and a reminder three days old no longer does.
        val rating = RatingManager(prefs)
        rating.incrementUseCount()
        assertFalse(rating.ratingConditionsHaveBeenMet())
        prefs.edit().putLong("RATING_FIRST_USE_DATE_KEY", System.currentTimeMillis() - 2 * day).commit()
        assertFalse(rating.ratingConditionsHaveBeenMet())
        rating.incrementUseCount()
        rating.incrementUseCount()
        assertTrue(rating.ratingConditionsHaveBeenMet())
        TestHost.setOnline(false)
        assertFalse(rating.ratingConditionsHaveBeenMet())
        TestHost.setOnline(true)
        rating.remindLater()
        assertFalse(rating.ratingConditionsHaveBeenMet())
        prefs.edit().putLong("REMINDER_REQUEST_DATE_KEY", System.currentTimeMillis() - 3 * day).commit()
        assertTrue(rating.ratingConditionsHaveBeenMet())
        rating.declineToRate()
        assertFalse(rating.ratingConditionsHaveBeenMet())
    }

    @Test
    fun pushPromptIsPromptedDailyUntilRegisteredOrDeclinedAndResetStartsOver() {
        // The first prompt is due at once. After a prompt, the next is due only when the last
        // prompt is a day old. Decline is offered from the second prompt on. Declining or
        // registering stops prompting, and reset returns to the first-prompt state.
        val push = PushManager(prefs)
        assertTrue(push.promptConditionsHaveBeenMet())
        push.prompt()
        assertFalse(push.promptConditionsHaveBeenMet())
        assertFalse(push.shouldAllowDecline())
        prefs.edit().putLong("PUSH_LAST_PROMPT_DATE_KEY", System.currentTimeMillis() - day).commit()
        assertTrue(push.promptConditionsHaveBeenMet())
        push.prompt()
        assertTrue(push.shouldAllowDecline())
        push.declineToNotify()
        prefs.edit().putLong("PUSH_LAST_PROMPT_DATE_KEY", System.currentTimeMillis() - day).commit()
        assertFalse(push.promptConditionsHaveBeenMet())
        push.reset()
        assertTrue(push.promptConditionsHaveBeenMet())
        assertFalse(push.shouldAllowDecline())
        push.register()
        assertFalse(push.promptConditionsHaveBeenMet())
    }

    @Test
    fun hangmanShowsAnAdEveryFourthActionAndRetroPingPongEveryThirdKeptInPreferences() {
        val hangman = HangmanAdsDisplayRules(prefs)
        // Hangman shows an ad on every fourth action: the 4th and 8th.
        assertEquals(listOf(false, false, false, true, false, false, false, true), (1..8).map { hangman.trackGameAction(); hangman.shouldDisplayInterstitial() })
        // A new instance per call still counts the 3rd and 6th actions, so the counter must live
        // in preferences, not in the object.
        val pong = { RetroPingPongDisplayRules(prefs) }
        assertEquals(listOf(false, false, true, false, false, true), (1..6).map { pong().trackGameAction(); pong().shouldDisplayInterstitial() })
    }

    /**
     * Builds a minimal menu entry in which only the content type and name vary.
     */
    private fun menuItem(type: MenuContentType, name: String) =
        MenuModelIdiomAware(null, type, null, "home", null, "", null, emptyList(), null, name, null, null)

    private fun flurry() = ShadowLog.getLogsForTag("FlurryAgent").map { it.msg }

    @Test
    fun analyticsTimesEachPageUntilTheNextAndLogsAPlayUnder46SecondsAsABounce() {
        // Each filter starts a timed page event and ends the previous page's. Categories also log
        // a tap event with their name, and Information logs Info Tapped.
        AnalyticsManager.logFilter(menuItem(MenuContentType.HOME, "Home"))
        AnalyticsManager.logFilter(menuItem(MenuContentType.CATEGORY, "Animals"))
        AnalyticsManager.logFilter(menuItem(MenuContentType.INFORMATION, "Information"))
        val log = flurry()
        assertTrue(log.contains("event: Filter: Category: Animals Tapped {}"))
        assertTrue(log.indexOf("event: Animals Page {}") < log.indexOfFirst { it.startsWith("end timed event: Animals Page") })
        assertTrue(log.any { it.startsWith("end timed event: Home Page") })
        assertTrue(log.contains("event: Info Tapped {}"))

        AnalyticsManager.logGamePlay("Snake")
        // Backdating the start by 50 seconds puts the play over the bounce limit, so no Bounce is
        // logged. A second stop adds none either.
        AnalyticsManager.bounceStartTime = System.currentTimeMillis() - 50000
        AnalyticsManager.logGamePlayStop("Snake")
        AnalyticsManager.logGamePlayStop("Snake")
        assertFalse(flurry().any { it.startsWith("event: Bounce") })
        // A new play resets the start time, so an immediate stop falls under 46 seconds and logs a
        // Bounce with the game name. The timed play event also ends with a real duration rather
        // than "not started".
        AnalyticsManager.logGamePlay("Snake")
        AnalyticsManager.logGamePlayStop("Snake")
        assertTrue(flurry().contains("event: Bounce {game_name=Snake}"))
        assertTrue(flurry().any { it.startsWith("end timed event: Play Game Page {game_name=Snake} duration: ") && !it.endsWith("not started") })
    }
}
