/*
 * Shows an offline layout and forwards taps on its close button to a callback, which does nothing
 * until one is set.
 */
package com.pelrerex.coolmath.miniapps.offline

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

import com.pelrerex.coolmath.R
import com.google.android.material.button.MaterialButton

class MiniAppsOfflineWidget @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    LinearLayout(context, attrs, defStyleAttr) {
    var closeAppClickListener: (() -> Unit) = {}

    init {
        inflate(context, R.layout.layout_mini_apps_offline, this)
        // The click handler reads the property on each tap, so a callback set after construction
        // still takes effect.
        findViewById<MaterialButton>(R.id.closeAppButton).setOnClickListener {
            closeAppClickListener()
        }
    }

    fun setOnCloseAppClick(listener: () -> Unit) {
        closeAppClickListener = listener
    }
}
