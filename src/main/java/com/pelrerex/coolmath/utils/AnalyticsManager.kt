/*
 * Wraps Flurry analytics behind static helpers and event-name constants held in a companion
 * object. newSession builds the Flurry agent and logs whether the device is a phone or a tablet.
 * logFilter ends the page event named in previousTimedEvent, then logs the new filter tap and page
 * event and stores that page's name. logGamePlay starts a timed play event and stamps
 * bounceStartTime, which logGamePlayStop reads to decide whether to log a bounce. Every
 * FlurryAgent call except the session builder sits in a try block that discards exceptions.
 */
package com.pelrerex.coolmath.utils

import com.pelrerex.coolmath.MainApplication
import com.pelrerex.coolmath.models.MenuContentType
import com.pelrerex.coolmath.models.MenuModelIdiomAware
import com.flurry.android.FlurryAgent
import java.util.concurrent.TimeUnit

class AnalyticsManager {
    /**
     * All members live in the companion, so callers need no instance, and the two vars are shared
     * process-wide by every caller.
     */
    companion object {
        /** Event Filters  */

        val EVENT_FILTER_HOME_TAPPED = "Filter: Home Tapped"
        val EVENT_FILTER_MY_GAMES_TAPPED = "Filter: My Games Tapped"
        val EVENT_FILTER_POPULAR_TAPPED = "Filter: Popular Tapped"
        val EVENT_FILTER_GAMES_A_Z_TAPPED = "Filter: Games AZ Tapped"
        val EVENT_FILTER_CATEGORY_TAPPED = "Filter: Category Tapped"
        /**
         * logFilterCategory replaces the lowercase token, so category "Puzzle" gives "Filter:
         * Category: Puzzle Tapped"; replace is case-sensitive, so this token and the one in
         * TIMED_EVENT_CATEGORY_NAME_PAGE differ.
         */
        val EVENT_FILTER_CATEGORY_CATEGORY_NAME_TAPPED = "Filter: Category: <category name> Tapped"
        val EVENT_INFO_TAPPED = "Info Tapped"

        /** Menu  */

        val EVENT_MENU_TAPPED = "Menu Tapped"

        /** Device Info  */

        val EVENT_DEVICE = "Device: <device name>"
        /**
         * newSession puts one of these into EVENT_DEVICE, giving "Device: phone" or "Device:
         * tablet".
         */
        val EVENT_DEVICE_PHONE = "phone"
        val EVENT_DEVICE_TABLET = "tablet"

        /** Bounce Event & Param  */

        val EVENT_BOUNCE = "Bounce"
        /**
         * Same key string as TIMED_EVENT_PLAY_GAME_PAGE_PARAM, so play and bounce events both
         * carry the game under "game_name".
         */
        val EVENT_BOUNCE_PARAM = "game_name"

        /** Timed Event Names  */

        val TIMED_EVENT_HOME_PAGE = "Home Page"
        val TIMED_EVENT_MY_GAMES_PAGE = "My Games Page"
        val TIMED_EVENT_POPULAR_PAGE = "Popular Page"
        val TIMED_EVENT_GAMES_A_Z_PAGE = "Games A-Z Page"
        /**
         * logFilter replaces the token with the menu name, so "Puzzle" becomes "Puzzle Page".
         */
        val TIMED_EVENT_CATEGORY_NAME_PAGE = "<Category Name> Page"
        val TIMED_EVENT_ABOUT_PAGE = "About Page"
        val TIMED_EVENT_CANT_FIND_GAME_PAGE = "Cant Find Game Page"
        val TIMED_EVENT_PLAY_GAME_PAGE = "Play Game Page"

        /** Timed Event Params  */

        val TIMED_EVENT_PLAY_GAME_PAGE_PARAM = "game_name"

        /** Push Events  */

        val EVENT_PUSH_REGISTRATION_SUCCESS = "Push: Registration Success"
        val EVENT_PUSH_REGISTRATION_FAILED = "Push: Registration Failed"
        val EVENT_PUSH_RECEIVED = "Push: Received"
        val EVENT_PUSH_APP_LAUNCHED = "Push: App Launched"

        /** Other Events  */

        val EVENT_SHARE = "Share"

        /** Menu Events  */

        val EVENT_MENU_RATE_APP_TAPPED = "Menu: Rate App Tapped"
        val EVENT_MENU_SHARE_APP_TAPPED = "Menu: Share App Tapped"
        val EVENT_MENU_CONTACT_US_TAPPED = "Menu: Contact Us Tapped"
        val EVENT_MENU_PRIVACY_TAPPED = "Menu: Privacy Tapped"
        val EVENT_MENU_TERMS_TAPPED = "Menu: Terms Tapped"
        val EVENT_MENU_ATTRIBUTIONS_TAPPED = "Menu: Attributions Tapped"
        val EVENT_MENU_ABOUT_APP_TAPPED = "Menu: About App Tapped"
        val EVENT_MENU_CANT_FIND_GAME_TAPPED = "Menu: Cant Find Game Tapped"

        /** Ad Events  */

        val EVENT_AD_REQUESTED = "Ad: Requested"
        val EVENT_AD_RECEIVED = "Ad: Received"
        val EVENT_AD_TAPPED = "Ad: Tapped"
        val EVENT_AD_DISPLAYED = "Ad: Displayed"
        val EVENT_AD_FAILED = "Ad: Failed"

        /** Data Members  */

        var previousTimedEvent: String? = null
        /**
         * Zero means no play is running; logGamePlay sets it and logGamePlayStop resets it.
         */
        var bounceStartTime: Long = 0

        /**
         * Flurry failures are caught and dropped, so analytics never breaks the calling screen.
         */
        fun logEvent(event: String) {
            try {
                FlurryAgent.logEvent(event)
            } catch (ignored: Exception) {
            }
        }

        /**
         * The one parameter becomes a one-entry map; timed defaults to false, so the event is
         * plain unless the caller asks for timing.
         */
        fun logEvent(event: String, param: String, value: String, timed: Boolean = false) {
            try {
                FlurryAgent.logEvent(event, mutableMapOf(param to value), timed)
            } catch (ignored: Exception) {
            }
        }

        /**
         * Flurry matches by name, so this must be the exact string the event was started with.
         */
        fun logEndTimedEvent(event: String) {
            try {
                FlurryAgent.endTimedEvent(event)
            } catch (ignored: Exception) {
            }
        }

        /**
         * The play event is timed and paired with a page view; the start time is stamped outside
         * the try, so bounce timing works even if Flurry throws.
         */
        fun logGamePlay(gameName: String) {
            try {
                FlurryAgent.logEvent(
                        TIMED_EVENT_PLAY_GAME_PAGE,
                        mutableMapOf(TIMED_EVENT_PLAY_GAME_PAGE_PARAM to gameName),
                        true)
                FlurryAgent.onPageView()
            } catch (ignored: Exception) {
            }

            bounceStartTime = System.currentTimeMillis()
        }

        fun logGamePlayStop(gameName: String) {
            try {
                // Ends the same timed event, passing the game name again.
                FlurryAgent.endTimedEvent(
                        TIMED_EVENT_PLAY_GAME_PAGE,
                        mutableMapOf(TIMED_EVENT_PLAY_GAME_PAGE_PARAM to gameName))
            } catch (ignored: Exception) {
            }

            // A short visit is a bounce. toSeconds truncates: a play of 45999 ms gives 45 and is
            // logged, while 46000 ms gives 46 and is not. Without a started play (bounceStartTime
            // 0) nothing is logged.
            if (bounceStartTime != 0L && TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - bounceStartTime) <= 45) {
                logEvent(EVENT_BOUNCE, EVENT_BOUNCE_PARAM, gameName)
            }

            // Reset so a second stop without a new play logs no bounce.
            bounceStartTime = 0
        }

        /**
         * Ends the page event stored from the last call before logging this one, so only one page
         * name is held at a time. For example Home then Popular ends "Home Page", then logs
         * "Filter: Popular Tapped" and "Popular Page".
         */
        fun logFilter(menuOption: MenuModelIdiomAware) {
            // Handle previous timed event if there is one
            previousTimedEvent?.let {
                logEndTimedEvent(it)
                previousTimedEvent = null
            }

            // Handle this event
            when (menuOption.content_type) {
                MenuContentType.HOME -> {
                    logEvent(EVENT_FILTER_HOME_TAPPED)

                    logEvent(TIMED_EVENT_HOME_PAGE)
                    previousTimedEvent = TIMED_EVENT_HOME_PAGE
                }
                MenuContentType.MY_GAMES -> {
                    logEvent(EVENT_FILTER_MY_GAMES_TAPPED)

                    logEvent(TIMED_EVENT_MY_GAMES_PAGE)
                    previousTimedEvent = TIMED_EVENT_MY_GAMES_PAGE
                }
                MenuContentType.POPULAR_GAMES -> {
                    logEvent(EVENT_FILTER_POPULAR_TAPPED)

                    logEvent(TIMED_EVENT_POPULAR_PAGE)
                    previousTimedEvent = TIMED_EVENT_POPULAR_PAGE
                }
                MenuContentType.ALL_GAMES -> {
                    logEvent(EVENT_FILTER_GAMES_A_Z_TAPPED)

                    logEvent(TIMED_EVENT_GAMES_A_Z_PAGE)
                    previousTimedEvent = TIMED_EVENT_GAMES_A_Z_PAGE
                }
                MenuContentType.CATEGORY -> {
                    logFilterCategory(menuOption.name_menu)

                    // The name is stored first so the next logFilter call can end it.
                    previousTimedEvent = TIMED_EVENT_CATEGORY_NAME_PAGE.replace(
                            "<Category Name>", menuOption.name_menu)

                    // The !! holds because the line above just assigned a String.
                    logEvent(previousTimedEvent!!)
                }
                // INFORMATION leaves previousTimedEvent null, so the next call
                // ends nothing.
                MenuContentType.INFORMATION -> {
                    logEvent(EVENT_INFO_TAPPED)
                }
            }
        }

        /**
         * Logs a generic category tap plus one naming the category, so reports can count both.
         */
        private fun logFilterCategory(category: String) {
            logEvent(EVENT_FILTER_CATEGORY_TAPPED)
            logEvent(EVENT_FILTER_CATEGORY_CATEGORY_NAME_TAPPED
                    .replace("<category name>", category))
        }

        fun logMenuOpenViaButton() {
            logEvent(EVENT_MENU_TAPPED)
        }

        /**
         * The builder is outside any try, so a failure here reaches the caller; the device event
         * then splits sessions by form factor.
         */
        fun newSession() {
            FlurryAgent.Builder()
                    .withLogEnabled(true)
                    .withCaptureUncaughtExceptions(true)
                    .build(MainApplication.context, "YOUR_FLURRY_API_KEY")

            // Log session to separate phones vs tablets
            logEvent(EVENT_DEVICE.replace("<device name>",
                    if (MainApplication.isTablet()) EVENT_DEVICE_TABLET else EVENT_DEVICE_PHONE))
        }
    }
}
