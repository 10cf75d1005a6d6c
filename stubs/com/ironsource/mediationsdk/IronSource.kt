// Stand-in for the IronSource mediation SDK, which no registry serves: it has no ads running, so
// resume and pause have nothing to do.
package com.ironsource.mediationsdk

import android.app.Activity

object IronSource {
    fun onResume(activity: Activity) {}
    fun onPause(activity: Activity) {}
}
