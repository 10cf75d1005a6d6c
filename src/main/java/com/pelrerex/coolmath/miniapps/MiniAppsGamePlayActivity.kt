/*
 * Runs a mini-app game inside a WebView. The game model comes from the launching intent and
 * supplies the URL, name and layout to BaseGameplayActivity through overrides. The activity
 * registers itself with the page as "androidApp", so the page's script can call
 * onNextLevelClicked. That method counts the action through AdDisplayRule and may show an
 * interstitial before it tells the page to proceed. When the network drops, the offline widget is
 * shown; when it returns, the widget is hidden, an interstitial is requested and the game is
 * loaded if it has not loaded yet.
 */
package com.pelrerex.coolmath.miniapps

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import com.agrawalsuneet.dotsloader.loaders.LazyLoader
import com.chartboost.sdk.Chartboost
import com.pelrerex.coolmath.AdManager
import com.pelrerex.coolmath.BaseGameplayActivity
import com.pelrerex.coolmath.MainApplication
import com.pelrerex.coolmath.R
import com.pelrerex.coolmath.extensions.hideSystemUI
import com.pelrerex.coolmath.miniapps.infomenu.MiniAppsInfoDialogFragment
import com.pelrerex.coolmath.miniapps.infomenu.MiniAppsInfoMenuActivity
import com.pelrerex.coolmath.miniapps.model.MiniAppGame
import com.pelrerex.coolmath.miniapps.offline.MiniAppsOfflineWidget
import com.pelrerex.coolmath.utils.AnalyticsManager

class MiniAppsGamePlayActivity : BaseGameplayActivity() {

    lateinit var miniAppGameModel: MiniAppGame
    lateinit var adManager: AdManager
    /**
     * True only while an interstitial started by onNextLevelClicked is pending, which makes
     * shouldPauseWebview return false for that time.
     */
    var isShowingAd = false
    lateinit var adDisplayRule: AdDisplayRule

    override fun onCreate(savedInstanceState: Bundle?) {
        // The model is assigned before super.onCreate, so the overrides that read it are ready if
        // the base class calls them during its own onCreate. The !! throws if the activity was
        // started without the extra that start() puts in.
        miniAppGameModel = intent.extras!!.getParcelable(PARAM_GAME_MODEL_KEY)!!
        adDisplayRule = AdDisplayRule.getInstance(this)
        adManager = AdManager(this)
        super.onCreate(savedInstanceState)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        findViewById<TextView>(R.id.toolbar_title).text =  miniAppGameModel.name
        supportActionBar?.apply {
            setDisplayShowTitleEnabled(false)
            setHomeButtonEnabled(false)
        }
        findViewById<LinearLayout>(R.id.btn_info).setOnClickListener {
            if (MainApplication.isTablet()) {
                MiniAppsInfoDialogFragment().show(miniAppGameModel, supportFragmentManager, "info")
            } else {
                MiniAppsInfoMenuActivity.start(this, miniAppGameModel)
            }
        }
        // Closing from the offline widget ends the game screen.
        findViewById<MiniAppsOfflineWidget>(R.id.offlineWidget).setOnCloseAppClick {
            finish()
        }
    }

    override fun getGameUrl(): String {
        return miniAppGameModel.game_url
    }

    override fun getGameContentView(): Int {
        return R.layout.activity_mini_apps_game_play
    }

    override fun getGameName(): String {
        return miniAppGameModel.name
    }

    override fun onResume() {
        super.onResume()
        hideSystemUI()
        adManager.handleResume()
    }

    override fun shouldPauseWebview(): Boolean {
        return !isShowingAd
    }

    override fun onPause() {
        super.onPause()
        adManager.handlePause()
    }

    override fun analyticsOnDestroy() {
        AnalyticsManager.logGamePlayStop(getGameName())
    }

    companion object {
        private const val PARAM_GAME_MODEL_KEY = "GameModel"

        fun start(activity: Activity, gameModel: MiniAppGame) {
            val starter = Intent(activity, MiniAppsGamePlayActivity::class.java)
            starter.putExtra(PARAM_GAME_MODEL_KEY, gameModel)
            activity.startActivity(starter)
            // Passing zero for both animations turns off the transition between activities.
            activity.overridePendingTransition(0, 0)
        }
    }

    override fun setupWebview() {
        super.setupWebview()
        // Page script can now reach this activity's @JavascriptInterface methods as
        // window.androidApp; methods without the annotation are not exposed.
        findViewById<WebView>(R.id.webview).addJavascriptInterface(this, "androidApp")
    }

    override fun trackGamePlay() {
        MainApplication.configurationManager.trackGamePlay(miniAppGameModel.gameid)
    }

    override fun setLoading(loading: Boolean) {
        // While loading, the loader and logo show and the WebView is INVISIBLE, so it keeps its
        // layout size. The safe calls skip any view missing from the layout.
        findViewById<LazyLoader>(R.id.loadingIndicator)?.visibility = if (loading) View.VISIBLE else View.GONE
        findViewById<WebView>(R.id.webview)?.visibility = if (loading) View.INVISIBLE else View.VISIBLE
        findViewById<ImageView>(R.id.ivLogo)?.visibility = if (loading) View.VISIBLE else View.INVISIBLE
    }

    override fun gameRequiresNetwork(): Boolean {
        return true
    }

    override fun setOfflineError(visible: Boolean) {
        findViewById<MiniAppsOfflineWidget>(R.id.offlineWidget).visibility = if (visible) View.VISIBLE else View.GONE
    }

    override fun onInternetReconnect() {
        setOfflineError(false)
        // A reconnect also asks for a fresh interstitial, so one can be ready at the next ad
        // point.
        adManager.requestInterstitial()
        // gameLoaded comes from the base class; the game is reloaded only if the first load never
        // finished.
        if (!gameLoaded) {
            loadGame()
        }
    }

    override fun onInternetLost() {
        setOfflineError(true)
    }

    override fun onBackPressed() {
        // Chartboost returns true when it consumed the back press, for example by closing its own
        // view, so the activity stays open.
        if (Chartboost.onBackPressed()) return
        else super.onBackPressed()
    }

    override fun waitForInterstitial(): Boolean {
        return false;
    }

    // Called from the game's JavaScript; may show an interstitial before advancing to the next level
    @JavascriptInterface
    fun onNextLevelClicked() {
        Log.i("JS", "next level clicked")
        // JavaScript interface calls arrive on a WebView background thread, so the view and ad
        // work is moved to the main thread.
        runOnUiThread {
            // The action is counted before the check, so the click that reaches the threshold is
            // the one that shows the ad. With RetroPingPongDisplayRules, clicks 1 and 2 proceed at
            // once and click 3 shows an interstitial.
            adDisplayRule.trackGameAction()
            if (adDisplayRule.shouldDisplayInterstitial()) {
                isShowingAd = true
                // The page advances only in the callback, after the ad flow finishes, and
                // isShowingAd is cleared there as well.
                adManager.displayInterstitialIfNeeded {
                    findViewById<WebView>(R.id.webview).loadUrl("javascript:proceedNextLevel()")
                    isShowingAd = false
                }
            } else {
                findViewById<WebView>(R.id.webview).loadUrl("javascript:proceedNextLevel()")
            }
        }
    }

}
