/*
 * Shows a list of strings as menu rows in a RecyclerView, each row inflated from menu_info_row.
 * Tapping a row rebinds the previously selected row and the tapped row, records the new
 * selectedPos, then reports the position to the optional listener. Binding sets the background,
 * text colour, font and separator the same way on every row.
 */
package com.pelrerex.coolmath.adapters

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.pelrerex.coolmath.R
import org.jetbrains.anko.backgroundColorResource

class InfoMenuAdapter(
    val items: List<String>,
    val context: Context,
    val listener: InfoMenuAdapter.OnInfoMenuItemClickListener?
) : RecyclerView.Adapter<InfoMenuAdapter.InfoMenuViewHolder>() {

    /**
     * Index of the last tapped row, starting at 1 before any tap.
     */
    var selectedPos = 1

    class InfoMenuViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title = view.findViewById<TextView>(R.id.title)
        val separator = view.findViewById<View>(R.id.separator)
        val container = view.findViewById<RelativeLayout>(R.id.container)
    }

    interface OnInfoMenuItemClickListener {
        fun onInfoItemClick(position: Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InfoMenuViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.menu_info_row, parent, false)
        return InfoMenuViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: InfoMenuViewHolder, position: Int) {
        val title = items[position]
        // The click uses the position captured at bind time. The old index is notified before
        // being overwritten; for example, tapping row 3 while row 1 is selected rebinds rows 1 and
        // 3.
        holder.container.setOnClickListener{
            notifyItemChanged(selectedPos)
            selectedPos = position
            notifyItemChanged(selectedPos)
            listener?.onInfoItemClick(position)
        }
        holder.title.text = title

        // Styling is set on every bind because view holders are reused across rows.
        holder.separator.visibility = View.VISIBLE

        holder.container.backgroundColorResource = R.color.menuBackgroundLight
        holder.title.setTextColor(ContextCompat.getColor(context, R.color.textWhite))
        holder.title.setTypeface(ResourcesCompat.getFont(context,R.font.proxima_nova_regular), Typeface.NORMAL)
    }
}
