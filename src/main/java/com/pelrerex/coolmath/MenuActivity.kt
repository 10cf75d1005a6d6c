/*
 * Hosts the main screen: a game list plus a navigation drawer whose taps are routed to fragments,
 * activities, analytics and ad display. On create it builds push, rating and ad helpers backed by
 * the default preferences, puts a GamesFragment in the main container, and fills the drawer with a
 * RecyclerView adapter on tablets or a MenuFragment on the back stack on phones. It observes the
 * shared configuration manager, and each change reloads menuModel and refreshes the drawer. Info
 * pages stacked over the drawer menu are counted in menuDepth so that back presses and drawer
 * closing can unwind them.
 */
package com.pelrerex.coolmath

import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.View
import android.webkit.WebView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.chartboost.sdk.Chartboost
import com.pelrerex.coolmath.adapters.MenuAdapter
import com.pelrerex.coolmath.adapters.MenuInvalidatedEvent
import com.pelrerex.coolmath.models.ConfigurationManager
import com.pelrerex.coolmath.models.GameModelIdiomAware
import com.pelrerex.coolmath.models.MenuContentType
import com.pelrerex.coolmath.models.MenuModelIdiomAware
import com.pelrerex.coolmath.models.Page
import com.pelrerex.coolmath.utils.AnalyticsManager
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity

import java.util.Observable
import java.util.Observer

import kotlinx.android.synthetic.main.activity_menu.*
import kotlinx.android.synthetic.main.alert.view.*

import org.greenrobot.eventbus.EventBus

/**
 * The listener interfaces let the fragments and the menu adapter call back into this activity, and
 * Observer links it to the configuration manager.
 */
class MenuActivity : ConnectivityAwareActivity(),
        GamesFragment.GamesFragmentListener,
        MenuFragment.MenuDrawerListener,
        DrawerLayout.DrawerListener,
        InfoMenuFragment.InfoMenuListener,
        MenuAdapter.OnMenuItemClickListener, Observer {

    lateinit var preferences: SharedPreferences
    lateinit var gamesFragment: GamesFragment
    lateinit var pushManager: PushManager
    lateinit var rateManager: RatingManager
    lateinit var adManager: AdManager
    /**
     * Snapshot of the configuration manager's menu, replaced in onCreate and in update(). The
     * first() calls on it throw NoSuchElementException if the menu is empty.
     */
    lateinit var menuModel: List<MenuModelIdiomAware>
    /**
     * Counts the "menu-deep" fragments that addMenuFragment pushed above the drawer menu. A back
     * press with the drawer open pops one of them and decrements it, and onDrawerClosed resets it
     * to 0.
     */
    var menuDepth = 0
    lateinit var clickSoundMediaPlayer: MediaPlayer

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_menu)

        preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        pushManager = PushManager(preferences)
        rateManager = RatingManager(preferences)
        MobileAds.initialize(this)
        adManager = AdManager(this)

        //launch welcome activity for the very first app start
        if (preferences.getBoolean(getString(R.string.first_start), true)) {
            preferences.edit().apply {
                putBoolean(getString(R.string.first_start), false)
                apply()
            }
            val intent = Intent (this@MenuActivity, WelcomeActivity::class.java)
            this@MenuActivity.startActivity(intent)
        }

        // Initialise games fragment to show the game list
        val newFragment = GamesFragment()
        // commit() runs asynchronously, so the fragment may not be attached yet when
        // setupGamesFragment uses it a few lines below. The reference is therefore kept directly
        // rather than looked up.
        supportFragmentManager.beginTransaction().replace(R.id.menu_fragment_container, newFragment).commit()
        gamesFragment = newFragment

        //update menu from config manager
        menuModel = MainApplication.configurationManager.menu
        // This registration is paired with deleteObserver in onDestroy; without that call the
        // observable would keep notifying and referencing a destroyed activity.
        MainApplication.configurationManager.addObserver(this)

        if (MainApplication.isTablet()) {
            findViewById<RecyclerView>(R.id.drawerRecycler)?.let { recycler ->
                recycler.layoutManager = LinearLayoutManager(this)
                recycler.adapter = MenuAdapter(MainApplication.configurationManager.menu, this, this)
            }
        }  else {
            // The phone menu is added under the back-stack name "menu". onDrawerClosed pops back
            // to that entry, and because it makes the count 1, onBackPressed finishes rather than
            // popping it.
            val fragment = MenuFragment()
            // Add the fragment to the 'menuFragmentContainer' view
            supportFragmentManager.beginTransaction().addToBackStack("menu")
                    .replace(R.id.menuFragmentContainer, fragment).commit()
        }

        drawer_layout.addDrawerListener(this)

        // Show the first menu option on start
        setupGamesFragment(menuModel.first())

        clickSoundMediaPlayer = MediaPlayer.create(this, R.raw.click)

        // Tablets follow the sensor, while phones are locked to portrait.
        requestedOrientation = if (MainApplication.isTablet()) ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        // Each start counts as a use towards the rating prompt
        rateManager.incrementUseCount()

        // Ask for push permission first, otherwise ask for a rating
        if (pushManager.promptConditionsHaveBeenMet()) {
            showPushDialog()
        } else if (rateManager.ratingConditionsHaveBeenMet()) {
            showRateDialog()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        MainApplication.configurationManager.deleteObserver(this)
        clickSoundMediaPlayer.release()
    }


    /**
     * Observer callbacks can arrive off the main thread, so all view work is posted to the UI
     * thread.
     */
    override fun update(observable: Observable?, arg: Any?) {
        runOnUiThread {
            //update menu from config manager
            menuModel = MainApplication.configurationManager.menu

            if (MainApplication.isTablet()) {
                findViewById<RecyclerView>(R.id.drawerRecycler)?.let { recycler ->
                    recycler.adapter = getMenuAdapter(recycler.adapter as MenuAdapter)
                }

            } else {
                // The phone branch calls the drawer fragment's onResume directly, outside its
                // lifecycle, so whatever that method loads is read again from the new menu.
                supportFragmentManager.findFragmentById(R.id.menuFragmentContainer)?.onResume()
            }
        }
    }

    /**
     * A tap while the click is still playing produces no sound rather than restarting it, so rapid
     * taps give a single click.
     */
    fun clickSound() {
        if (!clickSoundMediaPlayer.isPlaying) {
            clickSoundMediaPlayer.start()
        }
    }

    override fun onBackPressed() {
            // If the ad SDK takes the press, handling stops here with no click sound.
            if (Chartboost.onBackPressed()) {
                return
            }

            clickSound()
            // With the drawer open, depth 0 closes it and any greater depth pops one info page.
            // With the drawer closed, more than one back-stack entry pops; otherwise the activity
            // finishes. On a phone with only "menu" on the stack, the count is 1, so back
            // finishes.
            if(drawer_layout.isDrawerOpen(GravityCompat.START)) {
                if(menuDepth == 0){
                    drawer_layout.closeDrawer(GravityCompat.START)
                } else {
                    supportFragmentManager.popBackStack()
                    menuDepth--
                }
            } else {
                if (supportFragmentManager.backStackEntryCount > 1) {
                    supportFragmentManager.popBackStack()
                } else {
                    finishAfterTransition()
                }
            }

    }

    override fun onDrawerClosed(drawerView: View) {
        // Flag 0 keeps the "menu" entry itself and pops every "menu-deep" page above it, so the
        // drawer reopens at its top level.
        supportFragmentManager.popBackStack("menu", 0)
        menuDepth = 0
    }

    override fun onInfoItemClick(position: Int) {
        // Positions are matched against InfoMenuFragment constants, and a position matching none
        // of them does nothing. About and Find push pages into the drawer, which raises menuDepth,
        // while the other entries leave the app through intents.
        when (position) {
            InfoMenuFragment.MENU_ABOUT -> {
                AnalyticsManager.logEvent(AnalyticsManager.EVENT_MENU_ABOUT_APP_TAPPED)
                addMenuFragment(InfoMenuMultilineFragment())
            }

            InfoMenuFragment.MENU_FIND -> {
                AnalyticsManager.logEvent(AnalyticsManager.EVENT_MENU_CANT_FIND_GAME_TAPPED)
                addMenuFragment(InfoMenuGamesFragment())
            }

            InfoMenuFragment.MENU_RATE -> {
                AnalyticsManager.logEvent(AnalyticsManager.EVENT_MENU_RATE_APP_TAPPED)
                MainApplication.launchRateIntent()
            }

            InfoMenuFragment.MENU_SHARE -> {
                AnalyticsManager.logEvent(AnalyticsManager.EVENT_MENU_SHARE_APP_TAPPED)
                MainApplication.launchShareIntent()
            }

            InfoMenuFragment.MENU_CONTACT -> {
                AnalyticsManager.logEvent(AnalyticsManager.EVENT_MENU_CONTACT_US_TAPPED)
                MainApplication.launchSendEmailIntent()
            }

            InfoMenuFragment.MENU_PRIVACY -> {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://m.games.example/app-privacy-policy")))
                AnalyticsManager.logEvent(AnalyticsManager.EVENT_MENU_PRIVACY_TAPPED)
            }

            InfoMenuFragment.MENU_TERMS -> {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://m.games.example/app-terms-of-use")))
                AnalyticsManager.logEvent(AnalyticsManager.EVENT_MENU_TERMS_TAPPED)
            }

            InfoMenuFragment.MENU_ATTRIBUTIONS -> {
                startActivity(Intent(MainApplication.context, OssLicensesMenuActivity::class.java))
                AnalyticsManager.logEvent(AnalyticsManager.EVENT_MENU_ATTRIBUTIONS_TAPPED)
            }
        }
    }

    override fun onItemClick(item: MenuModelIdiomAware) {
        clickSound()
        // An INFORMATION item opens the info list inside the drawer instead of changing the game
        // list. Every other item reloads the list and closes the drawer if it is open.
        if (item.content_type == MenuContentType.INFORMATION) {
            addMenuFragment(InfoMenuFragment())
        } else {
            setupGamesFragment(item)
            if(drawer_layout.isDrawerOpen(GravityCompat.START)) {
                drawer_layout.closeDrawer(GravityCompat.START)
            }
        }
    }

    private fun addMenuFragment(fragment: Fragment){
        // The depth is raised before the commit. Each call must later be undone by one back press
        // or by onDrawerClosed, or back handling will mis-count.
        menuDepth++

        supportFragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.from_right, R.anim.to_left, R.anim.from_left, R.anim.to_right)
                .addToBackStack("menu-deep")
                .replace(R.id.menuFragmentContainer, fragment).commit()
    }

    // Populate the game fragment with a datasource taken from the type of the menu item.
    private fun setupGamesFragment(menuOption: MenuModelIdiomAware, force:Boolean=false) {
        // The filter is logged first. Then the page is resolved from the configuration manager and
        // handed to the fragment along with the menu item. Only getMenuAdapter passes force as
        // true.
        AnalyticsManager.logFilter(menuOption)
        val page = MainApplication.configurationManager.dataSource(menuOption)
        gamesFragment.setDataSource(menuOption, page, force)
    }

    // Called when game (in list) is pressed
    override fun navigateToGame(gameModel: GameModelIdiomAware) {
        clickSound()

        // The launch is tracked before any ad is shown. GameplayActivity starts only when
        // displayInterstitialIfNeeded invokes the callback, receiving that callback's argument.
        MainApplication.configurationManager.trackGameLaunch(gameModel)

        adManager.displayInterstitialIfNeeded {
            GameplayActivity.start(this, gameModel, it)
        }
    }

    // Called when detail button is pressed
    override fun navigateToDetailsPager(gameModel: GameModelIdiomAware, page:Page) {
        clickSound()

        // Both fields are set before show() so the dialog has its instructions and model when it
        // is displayed. The tag is an empty string.
        val newFragment = GameDetailFragment()
        newFragment.instructions = MainApplication.configurationManager.instructionsDataSource(page)
        newFragment.gameModelIdiomAware = gameModel

        newFragment.show(supportFragmentManager, "")
    }

    override fun debugMenuOption(viewId: Int) {
        when(viewId) {
            R.id.refreshProd -> {
                // Each refresh branch sets the update URL before calling updateFromServer, so the
                // request goes to the chosen environment. The toast only reports that the refresh
                // has started.
                MainApplication.configurationManager.setDebugUpdateUrl(ConfigurationManager.PROD_UPDATE_URL)
                MainApplication.configurationManager.updateFromServer()

                val toast = Toast.makeText(this, "Refresh from prod started", Toast.LENGTH_SHORT)
                toast.show()
            }
            R.id.refreshDev -> {
                MainApplication.configurationManager.setDebugUpdateUrl(ConfigurationManager.DEV_UPDATE_URL)
                MainApplication.configurationManager.updateFromServer()

                val toast = Toast.makeText(this, "Refresh from dev started", Toast.LENGTH_SHORT)
                toast.show()
            }
            R.id.refreshStage -> {
                MainApplication.configurationManager.setDebugUpdateUrl(ConfigurationManager.STAGING_UPDATE_URL)
                MainApplication.configurationManager.updateFromServer()

                val toast = Toast.makeText(this, "Refresh from stage started", Toast.LENGTH_SHORT)
                toast.show()
            }
            R.id.resetCache -> {
                // With true, the cache clear includes disk files. The WebView cache is shared by
                // all WebViews in the app, not only this temporary instance.
                WebView(this).clearCache(true)
                val toast = Toast.makeText(this, "Reset cache completed", Toast.LENGTH_SHORT)
                toast.show()
            }
            R.id.showRate -> {
                showRateDialog()
                val toast = Toast.makeText(this, "Show rate dialog", Toast.LENGTH_SHORT)
                toast.show()
            }
            R.id.resetPush ->{
                pushManager.reset()
                val toast = Toast.makeText(this, "Push reset", Toast.LENGTH_SHORT)
                toast.show()
            }
            R.id.resetWelcome ->{
                // Removing the key, rather than setting it, makes the next onCreate read the
                // default true and show the welcome screen again.
                preferences.edit().remove(getString(R.string.first_start)).apply()
                val toast = Toast.makeText(this, "Reset welcome completed", Toast.LENGTH_SHORT)
                toast.show()
            }

        }
    }

    override fun onInternetLost() {
        //nothing to do
    }

    override fun onInternetReconnect() {
        // A new interstitial is requested each time connectivity returns, while losing the
        // connection changes nothing.
        adManager.requestInterstitial()
    }

    /**
     * Of the drawer callbacks, only onDrawerClosed does any work.
     */
    override fun onDrawerOpened(drawerView: View) { }
    override fun onDrawerSlide(drawerView: View, slideOffset: Float) { }
    override fun onDrawerStateChanged(newState: Int) {  }

    override fun seeAllPopular() {
        // If no POPULAR_GAMES entry exists, nothing happens, not even a click. Otherwise the list
        // switches to it and its index in menuModel is posted on the event bus for menu views.
        menuModel.firstOrNull { it.content_type == MenuContentType.POPULAR_GAMES}?.let {
            setupGamesFragment(it)
            clickSound()
            EventBus.getDefault().post(
                MenuInvalidatedEvent(
                    menuModel.indexOf(
                        it
                    )
                )
            )
        }
    }

    override fun toggleMenu() {
        clickSound()

        // Analytics logs only openings made through this button, not closings or swipe gestures.
        if(drawer_layout.isDrawerOpen(GravityCompat.START)) {
            drawer_layout.closeDrawer(GravityCompat.START)
        } else {
            drawer_layout.openDrawer(GravityCompat.START)
            AnalyticsManager.logMenuOpenViaButton()
        }
    }

    override fun showInfoPopupWindow(view: View) {
        InfoDialogFragment().show(supportFragmentManager, null)
    }

    override fun onResume() {
        super.onResume()
        // The ad helper is told about resume and pause after the activity's own lifecycle step has
        // run.
        adManager.handleResume()
    }

    override fun onPause() {
        super.onPause()
        adManager.handlePause()
    }

    //region Dialogs
    private fun showPushDialog() {
        // prompt() runs as soon as the dialog is built, before any choice, so it happens even when
        // the dialog is dismissed without a button.
        pushManager.prompt()
        val builder = AlertDialog.Builder(this)
        val inflater = layoutInflater

        // The listeners capture this variable before it is assigned. They can only fire after
        // show(), by which point the variable holds the dialog.
        var dialog: AlertDialog? = null

        val dialogLayout = inflater.inflate(R.layout.alert, null)

        dialogLayout.yes.setOnClickListener {
            pushManager.register()
            dialog?.cancel()
        }

        dialogLayout.notNow.setOnClickListener {
            dialog?.cancel()
        }

        dialogLayout.no.setOnClickListener {
            pushManager.declineToNotify()
            dialog?.cancel()
        }

        // INVISIBLE keeps the decline button's space in the layout, while the window height below
        // shrinks to the two-button size.
        dialogLayout.no.visibility = if(pushManager.shouldAllowDecline()) View.VISIBLE else View.INVISIBLE

        builder.setView(dialogLayout)
        dialog = builder.create()
        dialog.show()
        // For example, when decline is allowed, the window uses dialog_3_button_height; otherwise
        // it uses dialog_2_button_height. The width is always dialog_width.
        var height = resources.getDimensionPixelSize(R.dimen.dialog_2_button_height)
        if(pushManager.shouldAllowDecline()){
            height = resources.getDimensionPixelSize(R.dimen.dialog_3_button_height)
        }
        dialog.window?.setLayout(resources.getDimensionPixelSize(R.dimen.dialog_width), height)
    }

    private fun showRateDialog(){
        var dialog: AlertDialog? = null

        val dialogLayout = layoutInflater.inflate(R.layout.alert_rate, null)
        // The yes button records the rating, closes the dialog and then opens the rating intent.
        // All three buttons are always visible, so the height is fixed at the three-button size.
        dialogLayout.yes.setOnClickListener {
            rateManager.rate()
            dialog?.cancel()
            MainApplication.launchRateIntent()
        }

        dialogLayout.no.setOnClickListener {
            rateManager.declineToRate()
            dialog?.cancel()
        }

        dialogLayout.notNow.setOnClickListener {
            rateManager.remindLater()
            dialog?.cancel()
        }

        dialog = AlertDialog.Builder(this).setView(dialogLayout).create()
        dialog.show()

        dialog.window?.setLayout(resources.getDimensionPixelSize(R.dimen.dialog_width), resources.getDimensionPixelSize(R.dimen.dialog_3_button_height))
    }


    //endregion

        override val menu: List<MenuModelIdiomAware> get() {
            // The getter always returns the latest menuModel, so callers see the menu that
            // update() last installed.
            return menuModel
        }

        override fun getMenuAdapter(oldMenuAdapter: MenuAdapter?): MenuAdapter {
            // The selection survives a menu refresh by matching content_type and name_menu. For
            // example, an old selection at index 2 that now sits at index 4 gives selectedPos 4.
            // With no old adapter, index 0 is used. If no match exists, first{} throws.
            var selectedItem = menuModel.first()
            oldMenuAdapter?.let { adapter ->
                val item = adapter.items[adapter.selectedPos]
                selectedItem = menuModel.first { it.content_type == item.content_type && it.name_menu == item.name_menu }
            }

            val position = menuModel.indexOf(selectedItem)
            //update games fragment to reflect selected menu position
            setupGamesFragment(selectedItem, true)
            val menuAdapter = MenuAdapter(menuModel, this, this)
            menuAdapter.selectedPos = position
            return menuAdapter
        }

}
