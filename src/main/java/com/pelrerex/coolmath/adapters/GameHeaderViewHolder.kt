package com.pelrerex.coolmath.adapters

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelrerex.coolmath.R

/**
 * Holds the section header's title, its see-all button and the spacer between them.
 */
class GameHeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    val title: TextView = itemView.findViewById(R.id.title)
    val seeAll: TextView = itemView.findViewById(R.id.seeAll)
    val centerView: View = itemView.findViewById(R.id.centerView)
}
