/*
 * Shows the drawer menu in a RecyclerView and leaves the menu's content and its click handling to
 * a host that implements MenuDrawerListener. The host is bound in onAttach only when it implements
 * the interface, and it is cleared in onDetach. Without a host, the list gets no adapter and
 * clicks are dropped. On every onResume the host is asked for an adapter and is given the current
 * one, so it can either reuse it or replace it.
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
import com.pelrerex.coolmath.adapters.MenuAdapter
import com.pelrerex.coolmath.models.MenuModelIdiomAware

class MenuFragment: Fragment(), MenuAdapter.OnMenuItemClickListener {
    var listener: MenuDrawerListener? = null

    /**
     * Contract for the host: it supplies the items and the adapter, and it receives the clicked
     * item.
     */
    interface MenuDrawerListener {
        val menu: List<MenuModelIdiomAware>
        fun getMenuAdapter(oldMenuAdapter: MenuAdapter?): MenuAdapter
        fun onItemClick(item: MenuModelIdiomAware)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(
            R.layout.fragment_menu, container, false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val recycler: RecyclerView = requireView().findViewById(R.id.drawerRecycler)
        // The layout manager is set once, when the view is created. The adapter is attached later,
        // in onResume.
        recycler.layoutManager = LinearLayoutManager(this.context)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is MenuDrawerListener) {
            listener = context
        }
    }

    override fun onResume() {
        super.onResume()
        if (listener != null) {
            val recycler: RecyclerView = requireView().findViewById(R.id.drawerRecycler)
            // On the first resume the current adapter is null, and it is also null if some other
            // adapter type is set. Otherwise the existing MenuAdapter is passed to the host.
            recycler.adapter = listener!!.getMenuAdapter(
                requireView().findViewById<RecyclerView>(R.id.drawerRecycler).adapter
                    as? MenuAdapter
            )
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    /**
     * Forwards to the host; the call does nothing while no listener is attached.
     */
    override fun onItemClick(item: MenuModelIdiomAware) {
        if (listener != null) {
            listener!!.onItemClick(item)
        }
    }
}
