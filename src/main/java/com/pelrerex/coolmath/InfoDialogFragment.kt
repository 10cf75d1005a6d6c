package com.pelrerex.coolmath

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import com.pelrerex.coolmath.utils.AnalyticsManager
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity

/**
 * Dialog that stacks menu pages in a child container. The back key pops pages until only the base
 * menu is left, then closes the dialog.
 */
class InfoDialogFragment : DialogFragment(), InfoMenuFragment.InfoMenuListener {
    // Tracks how many menu overlays (fragments) we have opened. Used for going back in the stack.
    private var menuDepth = 0
    /**
     * Set in onCreateView. onResume reads it, so it must not be touched before the view exists.
     */
    private lateinit var fragment: InfoMenuFragment

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // A window feature must be requested before content is added, so this stays ahead of
        // returning the view.
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        dialog?.setCanceledOnTouchOutside(true)

        val view = inflater.inflate(R.layout.fragment_info_dialog, container, false)

        // This list is central to the info dialog. A recreated dialog gets its pages back on the
        // restored back stack, so the base menu is only looked up and the depth counted again.
        if (savedInstanceState == null) {
            fragment = InfoMenuFragment().also { addMenuFragment(it) }
        } else {
            fragment = childFragmentManager.getFragment(savedInstanceState, BASE_MENU_KEY) as InfoMenuFragment
            menuDepth = childFragmentManager.backStackEntryCount
        }

        return view
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        childFragmentManager.putFragment(outState, BASE_MENU_KEY, fragment)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run in onCreate, before the dialog is built, or the style is not applied.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogStyle)
    }

    override fun onResume() {
        super.onResume()
        // Set here because InfoMenuFragment.onAttach only picks up a listener from its activity.
        // onDetach clears it, so it is set again on every resume.
        fragment.listener = this

        // Set appropriate proper width and height for the popup dialog
        val newWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 400f, resources.displayMetrics).toInt()
        val newHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 600f, resources.displayMetrics).toInt()

        dialog?.window?.setLayout(newWidth, newHeight)
        dialog?.window?.setGravity(Gravity.CENTER)

        // Make the back button remove the menu overlays until we get back to the base level before dismissing the popup dialog
        dialog?.setOnKeyListener(object : DialogInterface.OnKeyListener {
            override fun onKey(di: DialogInterface?, keyCode: Int, event: KeyEvent): Boolean {
                if (keyCode != KeyEvent.KEYCODE_BACK) {
                    return false
                }
                // Ignore other event types (down, up are all sent when pressing a button but we only want to respond to one of them)
                if (event.action != KeyEvent.ACTION_DOWN) {
                    // Consuming the non-down events stops the dialog's own back handling from also
                    // cancelling on key up.
                    return true
                }

                // If we have more than the base menu loaded, cycle backwards
                if (menuDepth > 1) {
                    // Submenus are only opened from the base menu, so one pop always returns to it
                    // and the depth goes back to 1.
                    childFragmentManager.popBackStack()
                    menuDepth = 1
                } else {
                    // The base menu is itself a back-stack entry. Popping it would leave an empty
                    // container, so the dialog closes instead.
                    dismiss() // Otherwise dismiss the dialog
                }

                return true
            }
        })
    }

    // User tapped on an item in the info menu list
    override fun onInfoItemClick(position: Int) {
        // Positions are compared with the InfoMenuFragment constants, which follow the order of
        // the menu's string array.
        if (position == InfoMenuFragment.MENU_ABOUT) {
            AnalyticsManager.logEvent(AnalyticsManager.EVENT_MENU_ABOUT_APP_TAPPED)
            // Created without arguments, so no title or text from arguments is applied.
            addMenuFragment(InfoMenuMultilineFragment())
        } else if (position == InfoMenuFragment.MENU_FIND) {
            AnalyticsManager.logEvent(AnalyticsManager.EVENT_MENU_CANT_FIND_GAME_TAPPED)
            addMenuFragment(InfoMenuGamesFragment())
        } else if (position == InfoMenuFragment.MENU_RATE) {
            AnalyticsManager.logEvent(AnalyticsManager.EVENT_MENU_RATE_APP_TAPPED)
            MainApplication.launchRateIntent()
        } else if (position == InfoMenuFragment.MENU_SHARE) {
            AnalyticsManager.logEvent(AnalyticsManager.EVENT_MENU_SHARE_APP_TAPPED)
            MainApplication.launchShareIntent()
        } else if (position == InfoMenuFragment.MENU_CONTACT) {
            AnalyticsManager.logEvent(AnalyticsManager.EVENT_MENU_CONTACT_US_TAPPED)
            MainApplication.launchSendEmailIntent()
        } else if (position == InfoMenuFragment.MENU_PRIVACY) {
            // Privacy policy page
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://m.puzzlesite.example/app-privacy-policy")))
            AnalyticsManager.logEvent(AnalyticsManager.EVENT_MENU_PRIVACY_TAPPED)
        } else if (position == InfoMenuFragment.MENU_TERMS) {
            // Terms of use page
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://m.puzzlesite.example/app-terms-of-use")))
            AnalyticsManager.logEvent(AnalyticsManager.EVENT_MENU_TERMS_TAPPED)
        } else if (position == InfoMenuFragment.MENU_ATTRIBUTIONS) {
            startActivity(Intent(context, OssLicensesMenuActivity::class.java))
            AnalyticsManager.logEvent(AnalyticsManager.EVENT_MENU_ATTRIBUTIONS_TAPPED);
        }
    }

    // Add new menu fragment to transition from the base menu to sub menu
    private fun addMenuFragment(mf: Fragment) {
        // Every page, including the base menu, goes on the back stack.
        childFragmentManager.beginTransaction()
                .setCustomAnimations(
                        if (menuDepth == 0) {
                            // Don't animate the base menu
                            0
                        } else {
                            R.anim.from_right
                        },
                        R.anim.to_left,
                        R.anim.from_left,
                        R.anim.to_right
                )
                .addToBackStack("menu-deep")
                .replace(R.id.popupMenuFragmentContainer, mf)
                .commit()

        // Counted as soon as the transaction is committed, before it has actually run.
        menuDepth++
    }

    companion object {
        private const val BASE_MENU_KEY = "baseMenu"
    }
}
