// Stand-in for the dotsloader library's LazyLoader, which no registry serves: a plain indeterminate
// progress indicator that layouts can inflate.
package com.agrawalsuneet.dotsloader.loaders

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar

class LazyLoader @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    ProgressBar(context, attrs, defStyleAttr)
