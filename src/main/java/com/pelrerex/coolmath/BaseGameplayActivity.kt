/*
 * Hosts a game page in the layout's WebView with id webview, while subclasses supply the layout,
 * URL, name and UI hooks. onCreate configures the WebView and loads the game, either right away or
 * after a delay. loadGame shows an offline error when the game needs network and none is there.
 * The WebViewClient from setupWebview drives setLoading and setOfflineError from the gameLoaded
 * field and its own error flag. onResume schedules a single trackGamePlay after 30 seconds in the
 * foreground, and onPause cancels it.
 */
package com.pelrerex.coolmath

import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.pelrerex.coolmath.utils.AnalyticsManager

abstract class BaseGameplayActivity : ConnectivityAwareActivity() {

    /**
     * Holds only the delayed play-tracking task; onPause clears everything queued on it.
     */
    private var handler:Handler = Handler(Looper.getMainLooper())
    /**
     * Holds the delayed WebView setup. Only onDestroy clears it, so a pause during the delay does
     * not stop the game from loading.
     */
    private val loadHandler = Handler(Looper.getMainLooper())
    /**
     * Set once the tracking task has run, even when trackGamePlay throws, so later resumes never
     * schedule it again.
     */
    private var gameLaunchLogged = false;

    abstract fun gameRequiresNetwork(): Boolean
    abstract fun setLoading(loading: Boolean)
    abstract fun setOfflineError(visible: Boolean)
    abstract fun trackGamePlay()
    abstract fun analyticsOnDestroy()
    abstract fun shouldPauseWebview(): Boolean
    abstract fun waitForInterstitial(): Boolean
    abstract fun getGameContentView(): Int
    abstract fun getGameUrl(): String
    abstract fun getGameName(): String

    /**
     * Set true after the first page finishes; from then on page starts no longer show the loading
     * state.
     */
    protected var gameLoaded = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getGameContentView())
        // When waitForInterstitial() is true, WebView setup and the game load start 2000 ms (2 s)
        // later on the main thread, unless the screen is destroyed first.
        if (waitForInterstitial()) {
            loadHandler.postDelayed({
                setupWebview()
                loadGame()
            }, 2000)
        } else {
            setupWebview()
            loadGame()
        }
    }

    override fun onResume() {
        super.onResume()
        findViewById<WebView>(R.id.webview).resumeTimers()
        findViewById<WebView>(R.id.webview).onResume()
        // Example: leave after 20 s and onPause drops the task; the next resume starts a fresh 30
        // s wait, and only an uninterrupted 30 s logs the play.
        if (!gameLaunchLogged) {
            handler.postDelayed({
                try {
                    trackGamePlay()
                } catch (e: Exception) {
                }
                gameLaunchLogged = true
            }, 30000)
        }
    }

    override fun onPause() {
        super.onPause()
        // The WebView is paused only when the screen is not finishing and the subclass asks for
        // it, but the tracking task is cancelled in every case.
        if (!isFinishing && shouldPauseWebview()) {
            findViewById<WebView>(R.id.webview).onPause()
            findViewById<WebView>(R.id.webview).pauseTimers()
        }
        handler.removeCallbacksAndMessages(null)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops a pending delayed setup so it cannot run against the destroyed WebView.
        loadHandler.removeCallbacksAndMessages(null)
        findViewById<WebView>(R.id.webview).destroy()
        analyticsOnDestroy()
    }

    fun loadGame() {
        // With no network for a network-bound game, nothing is loaded and no game play is logged;
        // only the offline error is shown.
        if (gameRequiresNetwork() && !MainApplication.isConnectedToNetwork()) {
            setLoading(false)
            setOfflineError(true)
        } else {
            findViewById<WebView>(R.id.webview).loadUrl(getGameUrl())
            AnalyticsManager.logGamePlay(getGameName())
        }
    }

    open fun setupWebview() {
        val ws: WebSettings = findViewById<WebView>(R.id.webview).settings
        ws.javaScriptEnabled = true
        // The app cache settings are applied only below API level 30 (R), with the app cache
        // directory as the path.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            ws.setAppCacheEnabled(true)
            ws.setAppCachePath(MainApplication.context.cacheDir.path)
        }
        // Online, cached content is preferred and the network is the fallback; offline, only
        // cached content is used, so a game cached earlier can still open.
        ws.cacheMode = if(MainApplication.isConnectedToNetwork()) WebSettings.LOAD_CACHE_ELSE_NETWORK else WebSettings.LOAD_CACHE_ONLY
        ws.setSupportZoom(false)
        ws.builtInZoomControls = false
        ws.displayZoomControls = false
        ws.setTextZoom(100)
        ws.blockNetworkImage = false
        ws.loadsImagesAutomatically = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ws.safeBrowsingEnabled = true
        }
        findViewById<WebView>(R.id.webview).setInitialScale(100)
        ws.useWideViewPort = true
        ws.loadWithOverviewMode = true
        ws.setJavaScriptCanOpenWindowsAutomatically(false)
        ws.mediaPlaybackRequiresUserGesture = false
        ws.domStorageEnabled = true
        ws.setSupportMultipleWindows(true)
        ws.allowContentAccess = true
        ws.setGeolocationEnabled(false)
        ws.allowUniversalAccessFromFileURLs = true
        ws.allowFileAccess = true
        findViewById<WebView>(R.id.webview).fitsSystemWindows = true
        findViewById<WebView>(R.id.webview).isLongClickable = false
        // Returning true consumes every long click, so the WebView's own long-press handling never
        // runs.
        findViewById<WebView>(R.id.webview).setOnLongClickListener { true }
        findViewById<WebView>(R.id.webview).overScrollMode = View.OVER_SCROLL_NEVER
        findViewById<WebView>(R.id.webview).isVerticalScrollBarEnabled = false
        findViewById<WebView>(R.id.webview).isHorizontalScrollBarEnabled = false
        findViewById<WebView>(R.id.webview).setLayerType(View.LAYER_TYPE_HARDWARE, null)
        findViewById<WebView>(R.id.webview).webViewClient = object : WebViewClient() {
            // Set by onReceivedError and consumed in onPageFinished, so each failed load shows the
            // offline error once.
            var error = false
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                setOfflineError(false)
                if (!gameLoaded) {
                    setLoading(true)
                }
            }

            // Loading is hidden first, then a recorded error becomes the offline error, after
            // which the flag is reset for the next load.
            override fun onPageFinished(view: WebView, url: String) {
                setLoading(false)
                if (error) {
                    error = false;
                    setOfflineError(true)
                }
                gameLoaded = true
            }

            override fun onReceivedError(view: WebView?, errorCode:Int, description: String?, failingUrl: String?) {
                error = true
            }

            // HTTP error responses are only logged; they do not set error or show the offline
            // error.
            override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?,
                                             errorResponse: WebResourceResponse?) { Log.d("webview","http error") }
        }
    }

}
