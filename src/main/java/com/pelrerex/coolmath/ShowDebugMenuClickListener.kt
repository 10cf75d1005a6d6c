/*
 * Forwards clicks on its view to the fragment's debug popup menu.
 */
package com.pelrerex.coolmath

import android.view.View

class ShowDebugMenuClickListener (private val fragment: GamesFragment) : View.OnClickListener {
    override fun onClick(v: View?) {
        fragment.showDebugMenu()
    }

}
