package com.pelrerex.coolmath

import android.animation.Animator
import android.animation.ObjectAnimator
import android.os.Bundle
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton

/**
 * Intro screen built from chained animations. Each finished animator starts the next stage in
 * onAnimationEnd, matched against the stored animators.
 */
class WelcomeActivity : AppCompatActivity(), Animator.AnimatorListener {
    private var logoAnimator: ObjectAnimator? = null
    private var mainAnimator: ObjectAnimator? = null
    private var airplaneAnimator: ObjectAnimator? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_welcome)

        val letsGoButton: MaterialButton = findViewById(R.id.letsGo)
        letsGoButton.setOnClickListener { finish() }
    }

    override fun onAnimationStart(animation: Animator) {
        // we don't need this
    }

    /**
     * Stages: when the logo fade ends, the container is shown and the airplane container slides
     * in. When the slide ends, the airplane flies off while the button and text fade in. When the
     * flight ends, the airplane is hidden.
     */
    override fun onAnimationEnd(animation: Animator) {
        // Idea: Maybe we should make this into a simple state machine...
        if (animation == logoAnimator) {
            val mainContainer: LinearLayout = findViewById(R.id.mainContainer)
            mainContainer.alpha = 1f

            val airAnimator = ObjectAnimator.ofFloat(
                findViewById(R.id.airplaneContainer),
                "translationX", 2000f, 0f
            )
            airAnimator.duration = 2000
            airAnimator.interpolator = LinearInterpolator()
            airAnimator.start()
            airAnimator.addListener(this)
            // Stored as mainAnimator, which the next branch matches.
            this.mainAnimator = airAnimator
        } else if(animation == mainAnimator) {
            findViewById<ImageView>(R.id.airplaneLines).visibility = View.INVISIBLE
            val airplaneAnimator = ObjectAnimator.ofFloat(
                findViewById(R.id.airplane),
                "translationX", 0f, -1000f
            )
            airplaneAnimator.duration = 2000
            airplaneAnimator.interpolator = LinearInterpolator()
            airplaneAnimator.start()
            airplaneAnimator.addListener(this)

            // Animate the button and the welcome text
            val buttonAnimator = ObjectAnimator.ofFloat(findViewById(R.id.letsGo),
                "alpha", 0f, 1f)
            buttonAnimator.duration = 1000
            buttonAnimator.interpolator = DecelerateInterpolator()
            buttonAnimator.start()

            val textAnimator = ObjectAnimator.ofFloat(findViewById(R.id.welcomeText),
                "alpha", 0f, 1f)
            textAnimator.duration = 1000
            textAnimator.interpolator = DecelerateInterpolator()
            textAnimator.start()

            this.airplaneAnimator = airplaneAnimator
        } else if (animation == airplaneAnimator) {
            findViewById<ImageView>(R.id.airplane).visibility = View.INVISIBLE
        }
    }

    override fun onAnimationCancel(animation: Animator) {
        // we don't need this
    }

    override fun onAnimationRepeat(animation: Animator) {
        // we don't need this
    }

    /**
     * Runs on every resume, so the intro replays each time the activity returns to the foreground.
     */
    override fun onResume() {
        super.onResume()

        // Animate both the translation and the alpha of the logo.
        // NOTE: 0 is where it needs to be + 100 is 100 pixels below where
        // it needs to be.
        val logoAnimator = ObjectAnimator.ofFloat(
            findViewById(R.id.logo),
            "translationY", 100f, 0f
        )
        logoAnimator.duration = 2000
        logoAnimator.start()

        val logoAlphaAnimator = ObjectAnimator.ofFloat(
            findViewById(R.id.logo),
            "alpha", 0f, 1f
        )
        logoAlphaAnimator.duration = 1000
        logoAlphaAnimator.interpolator = DecelerateInterpolator()
        logoAlphaAnimator.start()
        logoAlphaAnimator.addListener(this)
        // Only the 1000 ms alpha animator drives the chain. The 2000 ms translation keeps running
        // after the next stage has begun.
        this.logoAnimator = logoAlphaAnimator

        // Reset to transparent so the later fade-ins and the container reveal start hidden on
        // every replay; the airplane and its lines, hidden and flown off by the last run, come back.
        findViewById<MaterialButton>(R.id.letsGo).alpha = 0.0f
        findViewById<TextView>(R.id.welcomeText).alpha = 0.0f
        findViewById<LinearLayout>(R.id.mainContainer).alpha = 0.0f
        findViewById<ImageView>(R.id.airplane).apply { visibility = View.VISIBLE; translationX = 0f }
        findViewById<ImageView>(R.id.airplaneLines).visibility = View.VISIBLE

        // The rest of the animation runs in the finished callback
    }
}
