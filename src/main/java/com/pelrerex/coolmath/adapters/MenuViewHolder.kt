/*
 * Looks up a menu row's title, icon, separator and container views once per holder, so that
 * MenuAdapter can restyle recycled rows directly.
 */
package com.pelrerex.coolmath.adapters

import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelrerex.coolmath.R

class MenuViewHolder(v: View): RecyclerView.ViewHolder(v) {
    val title = v.findViewById<TextView>(R.id.title)
    val icon = v.findViewById<ImageView>(R.id.icon)
    val separator = v.findViewById<View>(R.id.separator)
    val container = v.findViewById<RelativeLayout>(R.id.container)
}
