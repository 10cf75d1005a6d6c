/*
 * Holds the footer's more-games button so GamesSelection can attach its click callback when
 * binding.
 */
package com.pelrerex.coolmath.adapters

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.pelrerex.coolmath.R
import com.google.android.material.button.MaterialButton

class GameFooterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    val moreGames: MaterialButton = itemView.findViewById(R.id.moreGames)
}
