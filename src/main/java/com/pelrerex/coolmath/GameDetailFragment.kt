/*
 * Shows the instruction cards as a full-screen, see-through dialog holding a paged card view, and
 * passes card actions back to the activity. Each start and each configuration change runs setup,
 * which stretches the window and rebuilds the pager with a fresh adapter over instructions. It
 * then sizes the pager's padding so one card sits centred and picks the opening card from
 * gameModelIdiomAware. A single tap on the pager, the adapter's close callback and its play
 * callback all end by dismissing the dialog and asking the hosting MenuActivity, if it is one, to
 * play a click sound.
 */
package com.pelrerex.coolmath

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.DialogFragment
import androidx.viewpager.widget.ViewPager

import com.pelrerex.coolmath.adapters.GameDetailPagerAdapter
import com.pelrerex.coolmath.models.GameModelIdiomAware
import com.pelrerex.coolmath.models.Instructions

import kotlin.math.max

class GameDetailFragment: DialogFragment(), GameDetailPagerAdapter.Listener, GestureDetector.OnGestureListener {

    /**
     * The game whose card opens first; it is looked up in instructions.items, so it has to be one
     * of those items to be found.
     */
    var gameModelIdiomAware: GameModelIdiomAware? = null
    var instructions: Instructions? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_game_detail, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Material_Light_Dialog)
    }

    override fun onStart() {
        super.onStart()
        setup()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        setup()
    }

    private fun setup() {
        val dialog = dialog
        if (null != dialog) {
            val window = dialog.window
            if (null != window) {
                // Full-size window with a transparent background, so the dialog covers the screen
                // and the area around the cards shows through.
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                window.setBackgroundDrawable(
                        ColorDrawable(Color.TRANSPARENT))
            }
        }

        context?.apply {
            setupPager(this)
        }
    }

    private fun setupPager(context: Context) {
        context.resources.displayMetrics.apply {
            val cardWidth = context.resources.getDimensionPixelSize(R.dimen.preffered_card_width)
            // Side padding centres a card of the preferred width; e.g. a 1080 px wide screen and
            // an 800 px card give 140 on each side, and a card wider than the screen gives 0.
            val extraWidthPadding = max((widthPixels - cardWidth) / 2, 0)
            val extraHeightPadding = (heightPixels * 0.05).toInt()
            val sideGutter = max(extraWidthPadding, 0)
            val maxCardHeight = context.resources.getDimensionPixelSize(R.dimen.max_card_height)
            // Top and bottom padding defaults to 5% of the height, e.g. 96 for 1920 px; if the
            // space left (1728) still exceeds the max card height, say 1200, the padding grows to
            // (1920 - 1200) / 2 = 360 so the card stops at that height.
            val topBottomGutter = if (heightPixels - extraHeightPadding * 2 > maxCardHeight) {
                (heightPixels - maxCardHeight) / 2
            } else {
                extraHeightPadding
            }
            requireView().findViewById<ViewPager>(R.id.cardPager).setPadding(sideGutter, topBottomGutter, sideGutter, topBottomGutter)

            // Portrait tablets get their own page margin; every other case uses the default one.
            requireView().findViewById<ViewPager>(R.id.cardPager).pageMargin = if (MainApplication.isTablet() && !MainApplication.isLandscape()) {
                resources.getDimension(R.dimen.pager_page_margin_port).toInt()
            } else {
                resources.getDimension(R.dimen.pager_page_margin).toInt()
            }
        }

        // The card on show when the pager is set up again, as on a restart.
        val shownCard = requireView().findViewById<ViewPager>(R.id.cardPager).run { adapter?.let { currentItem } }
        // A new adapter is built on every setup; the previous card index was read just before,
        // while the old adapter was still attached.
        val adapter = GameDetailPagerAdapter(instructions, context)
        adapter.listener = this
        requireView().findViewById<ViewPager>(R.id.cardPager).adapter = adapter

        val detector = GestureDetector(context, this)
        // The detector sees every touch on the pager, and its result is returned as whether the
        // touch was consumed.
        requireView().findViewById<ViewPager>(R.id.cardPager).setOnTouchListener(object: View.OnTouchListener {
            override fun onTouch(view: View, event: MotionEvent): Boolean {
                return detector.onTouchEvent(event)
            }
        })

        // Opens the pager on the card it showed before, else on the card of the game this dialog
        // was shown for.
        instructions?.apply {
            // shownCard is null on the first setup because no adapter is attached yet; indexOf
            // then gives -1 if the game isn't among items.
            requireView().findViewById<ViewPager>(R.id.cardPager).currentItem = shownCard ?: items.indexOf(gameModelIdiomAware)
        }
    }

    /**
     * Any single tap on the pager, on a card or in its padding, closes the dialog.
     */
    override fun onSingleTapUp(e: MotionEvent?): Boolean {
        closeClicked()
        return true
    }

    /**
     * Returning true on the first touch lets the detector keep following the gesture so it can
     * report the tap up.
     */
    override fun onDown(e: MotionEvent?): Boolean {
        return true
    }

    override fun onShowPress(e: MotionEvent?) {}

    /**
     * Flings and scrolls return false, leaving them unconsumed by this listener.
     */
    override fun onFling(e1: MotionEvent?, e2: MotionEvent?, velocityX: Float, velocityY: Float): Boolean {
        return false
    }

    override fun onScroll(e1: MotionEvent?, e2: MotionEvent?, distanceX: Float, distanceY: Float): Boolean {
        return false
    }

    override fun onLongPress(e: MotionEvent?) {}

    /**
     * Dismisses first, then plays the click sound only when hosted by a MenuActivity.
     */
    override fun closeClicked() {
        dismiss()
        (activity as? MenuActivity)?.clickSound()
    }

    /**
     * Starts the game through MenuActivity, then closes via closeClicked, so playing also makes
     * the click sound.
     */
    override fun playClicked(game: GameModelIdiomAware) {
        (activity as? MenuActivity)?.navigateToGame(game)
        closeClicked()

    }
}
