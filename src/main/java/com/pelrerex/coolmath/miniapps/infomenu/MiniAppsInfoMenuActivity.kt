/*
 * Shows the mini-app info menu on a full screen. It is launched through start with the game as an
 * intent extra, shows MiniAppsInfoMenu and answers its taps much as the dialog does. Menu pages
 * live on the activity's back stack, and menuDepth counts the pages above the root, so the back
 * button either pops one page or finishes the activity. Each back press plays a click from a
 * MediaPlayer created in onCreate and released in onDestroy.
 */
package com.pelrerex.coolmath.miniapps.infomenu

import android.app.Activity
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.pelrerex.coolmath.InfoMenuMultilineFragment
import com.pelrerex.coolmath.MainApplication
import com.pelrerex.coolmath.R
import com.pelrerex.coolmath.miniapps.model.MiniAppGame
import com.pelrerex.coolmath.utils.AnalyticsManager
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity

class MiniAppsInfoMenuActivity : AppCompatActivity(),
    MiniAppsInfoMenu.InfoMenuListener {

    /**
     * Pages pushed above the root menu; 0 means the root is showing.
     */
    var menuDepth = 0
    private val menuFragment: MiniAppsInfoMenu = MiniAppsInfoMenu()
    lateinit var clickSoundMediaPlayer: MediaPlayer
    lateinit var miniAppGameModel: MiniAppGame

    override fun onCreate(savedInstanceState: Bundle?) {
        // Read before super.onCreate; a missing extras bundle or game throws here because of the
        // non-null assertions.
        miniAppGameModel = intent.extras!!.getParcelable<MiniAppGame>(PARAM_GAME_MODEL_KEY)!!
        clickSoundMediaPlayer = MediaPlayer.create(this, R.raw.click)
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_mini_apps_info_menu)

        // The root is also on the back stack, which is why depth 0 finishes instead of popping.
        // A recreated activity gets its pages back on the restored back stack.
        if (savedInstanceState == null) {
            // The root is pushed without animation and without changing menuDepth.
            replaceMenu(menuFragment)
        } else {
            // The root is one of the restored entries, so two entries give a depth of 1.
            menuDepth = supportFragmentManager.backStackEntryCount - 1
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        clickSoundMediaPlayer.release()
    }

    private fun replaceMenu(mf: Fragment) {
        supportFragmentManager.beginTransaction()
            .addToBackStack("menu")
            .replace(R.id.menuContainer, mf)
            .commit()
    }

    override fun onBackPressed() {
        clickSound()
        if (menuDepth == 0) {
            // Leaving uses the reverse of the slide that start plays on entry with from_left and
            // to_right.
            finishAfterTransition()
            overridePendingTransition(R.anim.from_right, R.anim.to_left)
        } else {
            supportFragmentManager.popBackStack()
            menuDepth--
        }
    }

    override fun onInfoItemClick(position: Int) {
        if (position == MiniAppsInfoMenu.MENU_HOW_TO_PLAY) {
            addMenuFragment(
                InfoMenuMultilineFragment.getInstance(
                    "How to Play",
                    miniAppGameModel.instructions
                )
            )
        } else if (position == MiniAppsInfoMenu.MENU_RATE) {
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
            startActivity(Intent(this, OssLicensesMenuActivity::class.java))
            AnalyticsManager.logEvent(AnalyticsManager.EVENT_MENU_ATTRIBUTIONS_TAPPED)
        }
    }

    private fun addMenuFragment(mf: Fragment) {
        // Each pushed page slides in from the right and slides back out to the right when popped.
        menuDepth++
        supportFragmentManager.beginTransaction()
            .setCustomAnimations(
                R.anim.from_right,
                R.anim.to_left,
                R.anim.from_left,
                R.anim.to_right
            )
            .addToBackStack("menu-deep")
            .replace(R.id.menuContainer, mf)
            .commit()
    }

    fun clickSound() {
        // A press while the click is still playing gets no new sound, rather than restarting the
        // current one.
        if (clickSoundMediaPlayer.isPlaying) {
            return
        }

        clickSoundMediaPlayer.start()
    }

    companion object {

        private const val PARAM_GAME_MODEL_KEY = "GameModel"

        /**
         * Entry point for callers: the game goes in as a parcelable extra that onCreate requires,
         * and the slide from the left pairs with the opposite slide played when the activity
         * finishes.
         */
        fun start(activity: Activity, gameModel: MiniAppGame) {
            val intent = Intent(activity, MiniAppsInfoMenuActivity::class.java)
            intent.putExtra(PARAM_GAME_MODEL_KEY, gameModel)
            activity.startActivity(intent)
            activity.overridePendingTransition(R.anim.from_left, R.anim.to_right)
        }
    }
}
