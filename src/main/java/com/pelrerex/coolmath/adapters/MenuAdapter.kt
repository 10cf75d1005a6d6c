/*
 * Shows menu entries in a RecyclerView and highlights one selected row. Category rows get a
 * separator, white regular text and the category backgrounds, while all other rows get bold yellow
 * text and the lighter backgrounds. A tap on a row, or a MenuInvalidatedEvent received from the
 * default EventBus, moves the highlight through selectedPos. The adapter is registered on the bus
 * only while it is attached to a RecyclerView.
 */
package com.pelrerex.coolmath.adapters

import android.content.Context
import android.graphics.Typeface
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.pelrerex.coolmath.R
import com.pelrerex.coolmath.models.MenuContentType
import com.pelrerex.coolmath.models.MenuModelIdiomAware
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.textColor

class MenuAdapter(
    val items: List<MenuModelIdiomAware>,
    val context: Context,
    val listener: OnMenuItemClickListener?
) : RecyclerView.Adapter<MenuViewHolder>() {
    /**
     * Starts at 0, so the first row is highlighted before any tap. The setter notifies the old row
     * before overwriting the field, so both rows rebind: moving from 2 to 5 redraws rows 2 and 5.
     * The setter does not check the range.
     */
    var selectedPos: Int = 0
        set(value) {
            notifyItemChanged(field)
            field = value
            notifyItemChanged(value)
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MenuViewHolder {
        return MenuViewHolder(LayoutInflater.from(context).inflate(R.layout.menu_row, parent, false))
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: MenuViewHolder, position: Int) {
        val item = items[position]
        // A tap first moves the highlight and then passes the item to the listener, which may be
        // null.
        holder.container.setOnClickListener {
            selectedPos = position
            listener?.onItemClick(item)
        }
        // If setting the icon fails, the error is only logged, and the row still gets its title
        // and styling.
        try {
            holder.icon.imageResource = getIconFromName(item.icon_name)
        }
        catch (ex: Exception) {
            Log.e("MenuAdapter", "error getIconFromName(). item.icon_name = ${item.icon_name}")
        }
        holder.title.text = item.name_menu
        // Each branch sets the separator, background, text colour and typeface, because a recycled
        // holder keeps whatever the previous row set.
        if (item.content_type == MenuContentType.CATEGORY) {
            holder.separator.visibility = View.VISIBLE
            holder.container.backgroundResource =
                if (position == selectedPos) {
                    R.drawable.menu_selected_category
                } else {
                    R.color.menuBackground
                }
            holder.title.textColor = ContextCompat.getColor(context, R.color.textWhite)
            holder.title.setTypeface(
                ResourcesCompat.getFont(
                    context,
                    R.font.proxima_nova_regular
                ), Typeface.NORMAL
            )
        } else {
            holder.separator.visibility = View.GONE
            holder.container.backgroundResource =
                if (position == selectedPos) {
                    R.drawable.menu_selected_main
                } else {
                    R.color.menuBackgroundLight
                }
            holder.title.textColor = ContextCompat.getColor(context, R.color.menuYellowItem)
            holder.title.setTypeface(
                ResourcesCompat.getFont(
                    context,
                    R.font.proxima_nova_bold
                ), Typeface.BOLD
            )
        }
    }

    /**
     * Matches names exactly and case-sensitively, so "Home" would fall through to the default
     * icon.
     */
    @DrawableRes
    private fun getIconFromName(icon_name:String): Int {
        return when (icon_name) {
            "home" -> R.drawable.home
            "list" -> R.drawable.list
            "star" -> R.drawable.star
            "heart" -> R.drawable.heart
            "Be The Hero" -> R.drawable.be_the_hero
            "Aiming" -> R.drawable.aiming
            "Drawing" -> R.drawable.drawing
            "Strategy Puzzle" -> R.drawable.strategy_puzzle
            "Fun Physics" -> R.drawable.fun_physics
            "Path Planning" -> R.drawable.path_planning
            "Cars Planes And Trains" -> R.drawable.cars_plains_trains
            "Quick Reaction" -> R.drawable.quick_reaction
            "Stop And Think" -> R.drawable.stop_and_think
            "Animals" -> R.drawable.animals
            "Run And Jump" -> R.drawable.run_and_jump
            "Classic" -> R.drawable.classic
            "Match 3" -> R.drawable.match_3
            "information" -> R.drawable.info
            else -> R.drawable.home      //default to home icon if in case icon name is unrecognised
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // Any exception from registering is swallowed, so attaching proceeds even if the bus
        // rejects the registration.
        try {
            EventBus.getDefault().register(this)
        } catch (ex: Exception) {
        }
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        try {
            // Unregistering mirrors onAttachedToRecyclerView, and exceptions are likewise ignored.
            EventBus.getDefault().unregister(this)
        } catch (ex: Exception) {
        }
    }

    /**
     * Delivered on the main thread, which the selectedPos setter needs because it calls
     * notifyItemChanged.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMenuInvalidatedEvent(event: MenuInvalidatedEvent) {
        selectedPos = event.position
    }

    /**
     * The implementer receives the tapped item after the highlight has already moved to it.
     */
    interface OnMenuItemClickListener {
        fun onItemClick(item: MenuModelIdiomAware)
    }
}
