/*
 * Shows the info dialog's base list of rows and hands each tapped row position to a listener. On
 * every resume the rows are reloaded from the infoMenu string array into a new adapter that calls
 * back into this fragment. The listener comes from the host context in onAttach if it implements
 * InfoMenuListener, or is set from outside, as InfoDialogFragment does in its onResume.
 */
package com.pelrerex.coolmath

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelrerex.coolmath.adapters.InfoMenuAdapter

/**
 * Base menu for the popup dialog
 */
class InfoMenuFragment : Fragment(), InfoMenuAdapter.OnInfoMenuItemClickListener {

    interface InfoMenuListener {
        fun onInfoItemClick(position: Int)
    }

    var listener: InfoMenuListener? = null
    lateinit var items: List<String>

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_menu, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<RecyclerView>(R.id.drawerRecycler).layoutManager = LinearLayoutManager(context)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is InfoMenuListener) listener = context
    }

    override fun onResume() {
        super.onResume()
        items = resources.getStringArray(R.array.infoMenu).toList()
        requireView().findViewById<RecyclerView>(R.id.drawerRecycler).adapter =
            InfoMenuAdapter(items.toList(), requireContext(), this)
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onInfoItemClick(position: Int) {
        listener?.onInfoItemClick(position)
    }

    /**
     * These are adapter row positions. onInfoItemClick forwards the raw position, so they must
     * match the order of the infoMenu string array.
     */
    companion object {
        val MENU_ABOUT = 0
        val MENU_FIND = 1
        val MENU_RATE = 2
        val MENU_SHARE = 3
        val MENU_CONTACT = 4
        val MENU_PRIVACY = 5
        val MENU_TERMS = 6
        val MENU_ATTRIBUTIONS = 7
    }
}
