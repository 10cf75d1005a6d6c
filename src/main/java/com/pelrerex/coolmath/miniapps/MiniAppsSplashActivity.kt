/*
 * Shows a splash layout, then after 500 ms reads a bundled game description from assets and opens
 * the gameplay activity with it. If reading or parsing fails, nothing is launched and the splash
 * stays open.
 */
package com.pelrerex.coolmath.miniapps

import android.os.Bundle
import android.os.Handler
import android.os.Looper

import androidx.appcompat.app.AppCompatActivity

import com.pelrerex.coolmath.R
import com.pelrerex.coolmath.extensions.hideSystemUI
import com.pelrerex.coolmath.miniapps.model.MiniAppGame

class MiniAppsSplashActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mini_apps_splash)
        // Posting to the main looper means the activity start and finish run on the UI thread.
        Handler(Looper.getMainLooper()).postDelayed({
            getGameJson()?.let {
                MiniAppsGamePlayActivity.start(this, it)
                finish()
            }
        }, 500)
    }

    fun getGameJson(): MiniAppGame? {
        return try {
            // use closes the reader even when readText throws.
            val jsonString = assets.open("hangman.json").bufferedReader().use { it.readText() }
            MiniAppGame.fromJson(jsonString)
        } catch (e: Exception) {
            // Any failure, whether a missing asset or bad JSON, is logged and turned into null.
            e.printStackTrace()
            return null
        }
    }

    override fun onResume() {
        super.onResume()
        hideSystemUI()
    }
}
