/*
 * Fills the shared about-page layout with the games title and text. It also logs an analytics
 * timed event that starts in onStart and ends in onStop, so the event spans the time the page is
 * visible.
 */
package com.pelrerex.coolmath

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.pelrerex.coolmath.utils.AnalyticsManager

/**
 * Descriptive text page that describes the games you can access
 */
class InfoMenuGamesFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.fragment_menu_about, container, false)

        // This is the same layout InfoMenuMultilineFragment uses; only these two strings differ.
        view.findViewById<TextView>(R.id.detailText).setText(R.string.gamesText)
        view.findViewById<TextView>(R.id.detailTitle).setText(R.string.games)

        return view
    }

    override fun onStart() {
        super.onStart()
        AnalyticsManager.logEvent(AnalyticsManager.TIMED_EVENT_CANT_FIND_GAME_PAGE)
    }

    override fun onStop() {
        super.onStop()
        AnalyticsManager.logEndTimedEvent(AnalyticsManager.TIMED_EVENT_CANT_FIND_GAME_PAGE)
    }
}
