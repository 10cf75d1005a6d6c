/*
 * Shows one section of a sectioned RecyclerView: a header, one card per game and a footer. The
 * owner sets itemList, title, the display flags and the callback lambdas before the section is
 * bound. The header shows the title, an optional see-all button and a centre view used only on
 * tablets with two columns. The footer wires the more-games button. Each item is bound either as a
 * large hero card or as a regular card coloured from cardColors. Each lambda is read when the
 * click happens, so replacing it after binding still takes effect.
 */
package com.pelrerex.coolmath.adapters

import android.view.View
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.pelrerex.coolmath.MainApplication
import com.pelrerex.coolmath.R
import com.pelrerex.coolmath.models.GameModelIdiomAware
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection

class GamesSelection: StatelessSection(
SectionParameters.builder()
    .itemResourceId(R.layout.game_card)
    .headerResourceId(R.layout.game_section_header)
    .footerResourceId(R.layout.game_section_footer)
    .build()) {

    /**
     * A null list makes the section report zero content items.
     */
    var itemList: List<GameModelIdiomAware>? = null
    var title: String = ""

    var moreGamesClickListener: (() -> Unit)? = null
    var headerClickListener: (() -> Unit)? = null
    var gameClickListener: ((GameModelIdiomAware) -> Unit)? = null
    var seeAllEnabled = false
    var heroMode = false
    /**
     * Only used to decide whether the header's centre view is shown.
     */
    var spanCount = 1

    override fun getFooterViewHolder(view: View): RecyclerView.ViewHolder {
        return GameFooterViewHolder(view)
    }

    override fun onBindFooterViewHolder(holder: RecyclerView.ViewHolder?) {
        val footerHolder = holder as GameFooterViewHolder
        footerHolder.moreGames.setOnClickListener {
            moreGamesClickListener?.invoke()
        }
    }

    override fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder {
        return GameHeaderViewHolder(view)
    }

    override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder?) {
        val itemHolder = holder as GameHeaderViewHolder
        itemHolder.title.text = title
        itemHolder.seeAll.isVisible = seeAllEnabled
        itemHolder.seeAll.setOnClickListener {
            headerClickListener?.invoke()
        }
        // The centre view is visible only when the device is a tablet and spanCount is exactly 2.
        itemHolder.centerView.isVisible = MainApplication.isTablet() && spanCount == 2
    }

    override fun getContentItemsTotal(): Int {
        return itemList?.size ?: 0
    }

    override fun getItemViewHolder(view: View): RecyclerView.ViewHolder {
        return GameViewHolder(view)
    }

    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
            val itemHolder = holder as GameViewHolder
            val gameModel = itemList?.get(position)
            val colors = MainApplication.context.resources.getIntArray(R.array.cardColors)
            // The hero layout applies only to the first item and only while heroMode is set; all
            // later items use the regular card.
            if(position == 0 && heroMode) {
                // Both cards' visibility is set on every bind because a recycled holder may last
                // have shown the other layout.
                itemHolder.card.isVisible = false
                itemHolder.heroCard.isVisible = true
                itemHolder.heroText.text = gameModel?.name ?: ""
                itemHolder.heroDescription.text = gameModel?.summary ?: ""
                itemHolder.heroCard.setOnClickListener {
                    gameClickListener?.invoke(gameModel!!)
                }
                Glide.with(itemHolder.heroImage.context)
                    .load(gameModel?.hero_image_url)
                    .into(itemHolder.heroImage)
            } else {
                itemHolder.heroCard.isVisible = false
                itemHolder.card.isVisible = true
                itemHolder.gameText.text = gameModel?.name ?: ""
                itemHolder.gameDescription.text = gameModel?.summary ?: ""
                // Colours cycle by position; with four colours in cardColors, position 5 uses
                // index 1.
                itemHolder.card.setCardBackgroundColor(colors[position % colors.size])
                itemHolder.card.setOnClickListener {
                    gameClickListener?.invoke(gameModel!!)
                }
                Glide.with(itemHolder.gameImageView.context)
                    .load(gameModel?.thumbnail_url)
                    .into(itemHolder.gameImageView)
            }
    }
}
