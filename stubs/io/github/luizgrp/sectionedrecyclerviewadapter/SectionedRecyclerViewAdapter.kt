// Stand-in for the sectioned RecyclerView adapter library (io.github.luizgrp, 1.x API), which no
// registry serves: a working adapter that lays each section out as its header, its items and its
// footer, each inflated from the section's layouts.
package io.github.luizgrp.sectionedrecyclerviewadapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

class SectionParameters private constructor(
    val itemResourceId: Int,
    val headerResourceId: Int?,
    val footerResourceId: Int?
) {
    class Builder {
        private var itemResourceId = 0
        private var headerResourceId: Int? = null
        private var footerResourceId: Int? = null

        fun itemResourceId(id: Int) = apply { itemResourceId = id }
        fun headerResourceId(id: Int) = apply { headerResourceId = id }
        fun footerResourceId(id: Int) = apply { footerResourceId = id }
        fun build() = SectionParameters(itemResourceId, headerResourceId, footerResourceId)
    }

    companion object {
        fun builder() = Builder()
    }
}

/**
 * Every section is always counted and shown here; the library also lets a section be set
 * invisible, which leaves it out of the item count and positions.
 */
abstract class StatelessSection(val sectionParameters: SectionParameters) {
    var hasHeader = sectionParameters.headerResourceId != null
    var hasFooter = sectionParameters.footerResourceId != null

    abstract fun getContentItemsTotal(): Int
    abstract fun getItemViewHolder(view: View): RecyclerView.ViewHolder
    abstract fun onBindItemViewHolder(holder: RecyclerView.ViewHolder?, position: Int)

    open fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder = object : RecyclerView.ViewHolder(view) {}
    open fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder?) {}
    open fun getFooterViewHolder(view: View): RecyclerView.ViewHolder = object : RecyclerView.ViewHolder(view) {}
    open fun onBindFooterViewHolder(holder: RecyclerView.ViewHolder?) {}

    internal val sectionItemsTotal: Int
        get() = getContentItemsTotal() + (if (hasHeader) 1 else 0) + (if (hasFooter) 1 else 0)
}

class SectionedRecyclerViewAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    companion object {
        const val VIEW_TYPE_HEADER = 0
        const val VIEW_TYPE_FOOTER = 1
        const val VIEW_TYPE_ITEM_LOADED = 2
        /**
         * Only the loaded state has view types here, so each section uses three of them; the
         * library also has loading, failed and empty states, each with its own view type and
         * layout.
         */
        private const val VIEW_TYPE_QTY = 3
    }

    private val sections = mutableListOf<StatelessSection>()

    /**
     * Returns nothing here, unlike the library, where addSection returns the key it gives the
     * section.
     */
    fun addSection(section: StatelessSection) {
        sections.add(section)
    }

    /**
     * The section index of an adapter position and the position's offset inside that section,
     * header included.
     */
    private fun locate(position: Int): Pair<Int, Int> {
        var start = 0
        sections.forEachIndexed { index, section ->
            val total = section.sectionItemsTotal
            if (position < start + total) return Pair(index, position - start)
            start += total
        }
        throw IndexOutOfBoundsException("Invalid position $position")
    }

    fun getSectionForPosition(position: Int): StatelessSection = sections[locate(position).first]

    /**
     * The item's index among its section's items; -1 for a header.
     */
    fun getPositionInSection(position: Int): Int {
        val (index, offset) = locate(position)
        return offset - if (sections[index].hasHeader) 1 else 0
    }

    fun getSectionItemViewType(position: Int): Int {
        val (index, offset) = locate(position)
        val section = sections[index]
        return when {
            section.hasHeader && offset == 0 -> VIEW_TYPE_HEADER
            section.hasFooter && offset == section.sectionItemsTotal - 1 -> VIEW_TYPE_FOOTER
            else -> VIEW_TYPE_ITEM_LOADED
        }
    }

    override fun getItemCount() = sections.sumOf { it.sectionItemsTotal }

    override fun getItemViewType(position: Int) = locate(position).first * VIEW_TYPE_QTY + getSectionItemViewType(position)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val section = sections[viewType / VIEW_TYPE_QTY]
        val parameters = section.sectionParameters
        val inflate = { layoutId: Int -> LayoutInflater.from(parent.context).inflate(layoutId, parent, false) }
        return when (viewType % VIEW_TYPE_QTY) {
            VIEW_TYPE_HEADER -> section.getHeaderViewHolder(inflate(parameters.headerResourceId!!))
            VIEW_TYPE_FOOTER -> section.getFooterViewHolder(inflate(parameters.footerResourceId!!))
            else -> section.getItemViewHolder(inflate(parameters.itemResourceId))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val section = getSectionForPosition(position)
        when (getSectionItemViewType(position)) {
            VIEW_TYPE_HEADER -> section.onBindHeaderViewHolder(holder)
            VIEW_TYPE_FOOTER -> section.onBindFooterViewHolder(holder)
            else -> section.onBindItemViewHolder(holder, getPositionInSection(position))
        }
    }
}
