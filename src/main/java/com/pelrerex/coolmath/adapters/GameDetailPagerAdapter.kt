/*
 * Builds one swipeable detail page per game in instructions. Each page is inflated from
 * game_page_view and gets its title, description and screenshot. The title, card and close button
 * are tinted with the colour instructions gives for that index. Play, close and outside-tap clicks
 * go to the optional listener, and a long press goes to GameUrlLongClickListener. Each page view
 * is added to the container when created, and the view itself is the key object that
 * isViewFromObject and destroyItem later receive.
 */
package com.pelrerex.coolmath.adapters

import android.content.Context
import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.viewpager.widget.PagerAdapter
import com.bumptech.glide.Glide
import com.pelrerex.coolmath.R
import com.pelrerex.coolmath.models.GameModelIdiomAware
import com.pelrerex.coolmath.models.Instructions
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton

class GameDetailPagerAdapter(var instructions: Instructions?, var context: Context) :
    PagerAdapter() {

    var listener: Listener? = null

    interface Listener {
        fun closeClicked()
        fun playClicked(game: GameModelIdiomAware)
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        // instantiateItem returns the page view as its key, so a plain equality check matches a
        // page to its key.
        return view == obj
    }

    override fun getCount(): Int {
        // A null instructions or a null item list both give zero pages.
        return instructions?.items?.size ?: 0
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.game_page_view, container, false)
        // If the item at this position is null, the page is left unfilled but still gets its close
        // handlers and colour below.
        instructions?.items?.get(position)?.let { gameModel ->
            view.findViewById<TextView>(R.id.gameTitle).text = gameModel.name
            view.findViewById<TextView>(R.id.gameDescription).text = gameModel.instructions
            view.findViewById<MaterialButton>(R.id.playButton).setOnClickListener { listener?.playClicked(gameModel) }
            view.setOnLongClickListener(GameUrlLongClickListener(gameModel, this, view))
            Glide.with(view.findViewById<ImageView>(R.id.gameScreenShot).context)
                .load(gameModel.screenshot_url)
                .placeholder(R.drawable.placeholder)
                .into(view.findViewById(R.id.gameScreenShot))
        }

        // Tapping outside the card and pressing the floating button both call the same
        // closeClicked callback.
        view.findViewById<View>(R.id.touchOutside).setOnClickListener { listener?.closeClicked() }
        view.findViewById<FloatingActionButton>(R.id.fab).setOnClickListener { listener?.closeClicked()  }
        instructions?.let {
            // The colour depends only on the position, so the title, card and button of one page
            // always share it.
            val pageColor = it.colorForIndex(position)
            view.findViewById<TextView>(R.id.gameTitle).setBackgroundColor(pageColor)
            view.findViewById<CardView>(R.id.cardView).setCardBackgroundColor(pageColor)
            val button = view.findViewById<FloatingActionButton>(R.id.fab)
            button.backgroundTintList = ColorStateList.valueOf(pageColor)
        }
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        // The cast holds because instantiateItem returns the view it added to the container.
        container.removeView(obj as View)
    }
}
