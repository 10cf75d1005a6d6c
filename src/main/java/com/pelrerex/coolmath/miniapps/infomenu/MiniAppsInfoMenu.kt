/*
 * Lists the info menu entries from a string array in a RecyclerView and passes each tapped
 * position to an InfoMenuListener. The listener is the hosting activity when it implements the
 * interface, picked up on attach; otherwise it is whoever sets listener directly, such as the
 * dialog.
 */
package com.pelrerex.coolmath.miniapps.infomenu

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelrerex.coolmath.R
import com.pelrerex.coolmath.adapters.InfoMenuAdapter

class MiniAppsInfoMenu : Fragment(), InfoMenuAdapter.OnInfoMenuItemClickListener {

    lateinit var items: List<String>
    /**
     * Cleared in onDetach, so taps after detaching reach no host.
     */
    var listener: InfoMenuListener? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_mini_apps_info_menu, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val drawerRecyclerView = requireView().findViewById<RecyclerView>(R.id.drawerRecycler)
        drawerRecyclerView.layoutManager = LinearLayoutManager(context)
    }

    override fun onResume() {
        super.onResume()

        // The items and the adapter are rebuilt on every resume from the current resources.
        val menuItems = resources.getStringArray(R.array.miniAppsInfoMenu)
        items = menuItems.toList()

        val drawerRecyclerView = requireView().findViewById<RecyclerView>(R.id.drawerRecycler)
        drawerRecyclerView.adapter =
            InfoMenuAdapter(items.toList(), requireContext(), this)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that does not implement the interface is ignored, and the listener stays as set
        // from outside.
        if (context is InfoMenuListener) {
            listener = context
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onInfoItemClick(position: Int) {
        listener?.onInfoItemClick(position)
    }

    interface InfoMenuListener {
        fun onInfoItemClick(position: Int)
    }

    companion object {
        /**
         * Hosts compare the clicked position with these values, so the order of entries in the
         * string array decides which action each row triggers.
         */
        val MENU_HOW_TO_PLAY = 0
        val MENU_RATE = 1
        val MENU_SHARE = 2
        val MENU_CONTACT = 3
        val MENU_PRIVACY = 4
        val MENU_TERMS = 5
        val MENU_ATTRIBUTIONS = 6
    }
}
