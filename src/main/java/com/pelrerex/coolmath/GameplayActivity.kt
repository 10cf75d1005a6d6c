/*
 * Runs one game, described by a parcelled GameModelIdiomAware, inside the gameplay screen provided
 * by BaseGameplayActivity. start packs the model and an interstitial flag into the intent, and
 * onCreate unpacks the model before the base setup. The overrides then answer the base class's
 * questions (URL, name, network need, layout, tracking) from that model. The remaining overrides
 * switch the loading, offline and web views and show a snackbar when the connection drops.
 */
package com.pelrerex.coolmath

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.TextView

import com.agrawalsuneet.dotsloader.loaders.LazyLoader
import com.pelrerex.coolmath.models.GameModelIdiomAware
import com.pelrerex.coolmath.utils.AnalyticsManager
import com.google.android.material.snackbar.Snackbar

import org.jetbrains.anko.setBackgroundColorResource
import org.jetbrains.anko.setTextColorResource

class GameplayActivity : BaseGameplayActivity() {

    companion object {
        const val PARAM_GAME_MODEL_KEY = "GameModel"
        const val PARAM_WAIT_FOR_INTERSTITIAL = "wait_for_interstitial"

        /**
         * waitForInterstitial defaults to false, so callers that omit it start the game without
         * waiting.
         */
        fun start(activity: Activity, gameModel: GameModelIdiomAware, waitForInterstitial: Boolean = false) {
            val intent = Intent(activity, GameplayActivity::class.java)
            intent.putExtra(PARAM_GAME_MODEL_KEY, gameModel)
            intent.putExtra(PARAM_WAIT_FOR_INTERSTITIAL, waitForInterstitial)
            activity.startActivity(intent)
        }
    }

    /**
     * Set in onCreate from the intent; reading it before then throws because it is lateinit.
     */
    lateinit var gameModel: GameModelIdiomAware

    override fun getGameUrl(): String {
        return gameModel.game_url
    }

    override fun getGameName(): String {
        return gameModel.name
    }

    override fun gameRequiresNetwork(): Boolean {
        return gameModel.requires_network
    }

    override fun analyticsOnDestroy() {
        AnalyticsManager.logGamePlayStop(gameModel.name)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Read before super.onCreate so the model is ready if the base setup calls the overrides
        // that use it; a missing extras bundle or model throws here.
        gameModel = intent.extras!!.getParcelable<GameModelIdiomAware>(PARAM_GAME_MODEL_KEY)!!
        super.onCreate(savedInstanceState)
    }

    override fun shouldPauseWebview(): Boolean {
        return true
    }

    override fun getGameContentView(): Int {
        return R.layout.activity_gameplay
    }

    override fun trackGamePlay() {
        MainApplication.configurationManager.trackGamePlay(gameModel.gameid)
    }

    override fun waitForInterstitial(): Boolean {

        // Stays false unless the intent carries the flag; a null intent or null extras also yields
        // false.
        var waitForInterstitial = false
        intent?.apply {
            extras?.apply {
                waitForInterstitial = getBoolean(PARAM_WAIT_FOR_INTERSTITIAL, false)
            }
        }
        return waitForInterstitial
    }

    override fun setLoading(loading: Boolean) {
        // While loading, the web view is made INVISIBLE, which keeps its layout space, while the
        // indicators use GONE; each lookup is nullable, so a view absent from the layout is
        // skipped.
        findViewById<LazyLoader?>(R.id.loadingIndicator)?.visibility = if (loading) View.VISIBLE else View.GONE
        findViewById<TextView?>(R.id.loadingText)?.visibility = if (loading) View.VISIBLE else View.GONE
        findViewById<WebView?>(R.id.webview)?.visibility = if (loading) View.INVISIBLE else View.VISIBLE
    }

    override fun setOfflineError(visible: Boolean) {
        findViewById<TextView?>(R.id.offlineText)?.visibility = if (visible) View.VISIBLE else View.GONE
        findViewById<TextView?>(R.id.offlineTextDetail)?.visibility = if (visible) View.VISIBLE else View.GONE
        // setLoading and setOfflineError both set the web view's visibility, so whichever runs
        // last decides it.
        findViewById<WebView?>(R.id.webview)?.visibility = if (visible) View.INVISIBLE else View.VISIBLE
    }

    override fun onInternetReconnect() {}

    override fun onInternetLost() {
        // A long snackbar anchored to the game container, recoloured with the error background and
        // white text.
        val snack = Snackbar.make(findViewById(R.id.gameContainer), getString(R.string.offline_snack), Snackbar.LENGTH_LONG)
        snack.view.setBackgroundColorResource(R.color.snackbarError)
        snack.view.findViewById<TextView>(R.id.snackbar_text).setTextColorResource(R.color.textWhite)
        snack.show()
    }

}
