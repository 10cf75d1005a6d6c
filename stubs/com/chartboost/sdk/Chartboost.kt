// Stand-in for the Chartboost SDK, which no registry serves: it never shows anything, so it never
// takes a back press.
package com.chartboost.sdk

object Chartboost {
    fun onBackPressed(): Boolean = false
}
