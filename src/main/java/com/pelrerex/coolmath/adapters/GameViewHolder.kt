package com.pelrerex.coolmath.adapters

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.pelrerex.coolmath.R

/**
 * Holds both forms of a game card: the regular card and the hero card. GamesSelection shows one of
 * them per bind.
 */
class GameViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    val card: CardView = itemView.findViewById(R.id.card)
    val gameText: TextView = itemView.findViewById(R.id.gameText)
    val gameDescription: TextView = itemView.findViewById(R.id.gameDescription)
    val gameImageView: ImageView = itemView.findViewById(R.id.gameImageView)
    val heroCard: CardView = itemView.findViewById(R.id.heroCard)
    val heroText: TextView = itemView.findViewById(R.id.heroText)
    val heroDescription: TextView = itemView.findViewById(R.id.heroDescription)
    val heroImage: ImageView = itemView.findViewById(R.id.heroImage)
}
