/*
 * Shows a title and body in the about-page layout, each replaced only when given as a fragment
 * argument. It times the page's visibility with an analytics event started in onStart and ended in
 * onStop. getInstance packs both strings into the arguments bundle. InfoDialogFragment creates the
 * page with the plain constructor, so there the layout's own text stays.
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
 * Simple page with a title and text, both optionally passed in as arguments.
 */
class InfoMenuMultilineFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_menu_about, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // A missing argument leaves the layout's default text in place.
        arguments?.getString(PARAM_TITLE)?.let {
            requireView().findViewById<TextView>(R.id.detailTitle).setText(it)
        }
        arguments?.getString(PARAM_CONTENT)?.let {
            requireView().findViewById<TextView>(R.id.detailText).setText(it)
        }
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onStart() {
        super.onStart()
        AnalyticsManager.logEvent(AnalyticsManager.TIMED_EVENT_ABOUT_PAGE)
    }

    override fun onStop() {
        super.onStop()
        AnalyticsManager.logEndTimedEvent(AnalyticsManager.TIMED_EVENT_ABOUT_PAGE)
    }

    companion object {
        const val PARAM_TITLE = "PARAM_TITLE"
        const val PARAM_CONTENT = "PARAM_CONTENT"

        /**
         * Arguments persist when the fragment is recreated, unlike constructor parameters.
         */
        fun getInstance(title: String, content: String) = InfoMenuMultilineFragment().also {
            it.arguments = Bundle().also { b ->
                b.putString(PARAM_TITLE, title)
                b.putString(PARAM_CONTENT, content)
            }
        }
    }
}
