/*
 * Shows the mini-app info menu as a centered dialog with no title, holding a stack of child
 * fragments: a MiniAppsInfoMenu root and, on request, a How to Play page built from the game's
 * instructions. Callers hand over the game through show. The menu reports each tap to
 * onInfoItemClick, which either pushes a page or starts an outside action such as rate, share,
 * email or a web page. menuDepth counts the pages on the child back stack, root included, and the
 * back key uses it to choose between popping a page and dismissing the dialog.
 */
package com.pelrerex.coolmath.miniapps.infomenu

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
import androidx.fragment.app.FragmentManager
import com.pelrerex.coolmath.InfoMenuMultilineFragment
import com.pelrerex.coolmath.MainApplication
import com.pelrerex.coolmath.R
import com.pelrerex.coolmath.miniapps.model.MiniAppGame
import com.pelrerex.coolmath.utils.AnalyticsManager
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity

class MiniAppsInfoDialogFragment : DialogFragment(), MiniAppsInfoMenu.InfoMenuListener {

    /**
     * Pages pushed onto the child back stack, counting the root, so 1 means only the menu is
     * showing.
     */
    private var menuDepth = 0
    /**
     * Set by show and kept only in this field, not in the saved state; when it is null the How to
     * Play item does nothing.
     */
    var gameModel: MiniAppGame? = null
    private lateinit var fragment: MiniAppsInfoMenu

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Done before the view is returned, because window features have to be requested before
        // the dialog's content is set.
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        dialog?.setCanceledOnTouchOutside(true)

        val view = inflater.inflate(R.layout.fragment_info_dialog, container, false)
        // A recreated dialog gets its pages back on the restored back stack, so the root menu is
        // only looked up and the depth counted again.
        if (savedInstanceState == null) {
            fragment = MiniAppsInfoMenu()
            addMenuFragment(fragment)
        } else {
            fragment = childFragmentManager.getFragment(savedInstanceState, ROOT_MENU_KEY) as MiniAppsInfoMenu
            menuDepth = childFragmentManager.backStackEntryCount
        }
        return view
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves a reference to the root menu under ROOT_MENU_KEY, so onCreateView can look up the
        // same instance after the dialog is recreated.
        childFragmentManager.putFragment(outState, ROOT_MENU_KEY, fragment)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.DialogStyle)
    }

    fun show(miniAppGame: MiniAppGame, manager: FragmentManager, tag: String?) {
        gameModel = miniAppGame
        super.show(manager, tag)
    }

    override fun onResume() {
        super.onResume()
        // Set here rather than by the menu's onAttach, which only takes the hosting activity;
        // doing it on every resume also wires up a root menu restored after recreation.
        fragment.listener = this
        // 400 by 600 density-independent pixels are turned into device pixels, so at a density of
        // 2.0 the dialog becomes 800 by 1200 pixels.
        val width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            400f,
            resources.displayMetrics
        ).toInt()
        val height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            600f,
            resources.displayMetrics
        ).toInt()
        dialog?.window?.setLayout(width, height)
        dialog?.window?.setGravity(Gravity.CENTER)
        dialog?.setOnKeyListener(object : DialogInterface.OnKeyListener {
            override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent): Boolean {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // Key-up events are consumed without any action, so one press acts once, on
                    // key-down.
                    if (event.action != KeyEvent.ACTION_DOWN) {
                        return true
                    }
                    // Above the root, a press pops one page and the depth goes back to 1, because
                    // How to Play is the only page onInfoItemClick pushes over the menu.
                    if (menuDepth > 1) {
                        childFragmentManager.popBackStack()
                        menuDepth = 1
                        return true
                    }

                    // At the root the dialog closes instead, since popping the root entry would
                    // leave the container empty.
                    this@MiniAppsInfoDialogFragment.dismiss()
                    return true
                }
                return false
            }
        })
    }

    /**
     * Pushes a page and raises menuDepth; the first push, the root, gets no enter animation so the
     * menu appears in place, while later pages slide in from the right and reverse when popped.
     */
    private fun addMenuFragment(mf: Fragment) {
        childFragmentManager.beginTransaction()
            .setCustomAnimations(
                if (menuDepth == 0) 0 else R.anim.from_right,
                R.anim.to_left,
                R.anim.from_left,
                R.anim.to_right
            )
            .addToBackStack("menu-deep")
            .replace(R.id.popupMenuFragmentContainer, mf)
            .commit()
        menuDepth += 1
    }

    override fun onInfoItemClick(position: Int) {
        if (position == MiniAppsInfoMenu.MENU_HOW_TO_PLAY) {
            gameModel?.let {
                val fragment =
                    InfoMenuMultilineFragment.getInstance(
                        "How to Play",
                        it.instructions
                    )
                addMenuFragment(fragment)
            }
        } else if (position == MiniAppsInfoMenu.MENU_RATE) {
            // Rate, share and contact are logged and handed to MainApplication; privacy and terms
            // open a web page with ACTION_VIEW, and attributions opens the open-source licenses
            // screen.
            AnalyticsManager.logEvent(AnalyticsManager.EVENT_MENU_RATE_APP_TAPPED)
            MainApplication.launchRateIntent()
        } else if (position == MiniAppsInfoMenu.MENU_SHARE) {
            AnalyticsManager.logEvent(AnalyticsManager.EVENT_MENU_SHARE_APP_TAPPED)
            MainApplication.launchShareIntent()
        } else if (position == MiniAppsInfoMenu.MENU_CONTACT) {
            AnalyticsManager.logEvent(AnalyticsManager.EVENT_MENU_CONTACT_US_TAPPED)
            MainApplication.launchSendEmailIntent()
        } else if (position == MiniAppsInfoMenu.MENU_PRIVACY) {
            val webpage: Uri = Uri.parse("https://m.arcade.example/app-privacy-policy")
            val intent = Intent(Intent.ACTION_VIEW, webpage)
            startActivity(intent)
            AnalyticsManager.logEvent(AnalyticsManager.EVENT_MENU_PRIVACY_TAPPED)
        } else if (position == MiniAppsInfoMenu.MENU_TERMS) {
            val webpage: Uri = Uri.parse("https://m.arcade.example/app-terms-of-use")
            val intent = Intent(Intent.ACTION_VIEW, webpage)
            startActivity(intent)
            AnalyticsManager.logEvent(AnalyticsManager.EVENT_MENU_TERMS_TAPPED)
        } else if (position == MiniAppsInfoMenu.MENU_ATTRIBUTIONS) {
            startActivity(Intent(context, OssLicensesMenuActivity::class.java))
            AnalyticsManager.logEvent(AnalyticsManager.EVENT_MENU_ATTRIBUTIONS_TAPPED)
        }
    }

    companion object {
        private const val ROOT_MENU_KEY = "rootMenu"
    }
}
