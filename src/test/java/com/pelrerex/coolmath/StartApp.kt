/*
 * Builds the chosen launcher activity, then, while the current activity is finishing, builds the
 * activity it started from that intent, idling the main looper a second after each so posted work
 * runs. The walk stops at the first activity that stays open or started nothing, and that
 * activity's view tree is printed depth first, two spaces deeper per level.
 */
package com.pelrerex.coolmath

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/**
 * README's start command: starts the launcher activity named by -Dactivity (MenuActivity by
 * default, or MiniAppsSplashActivity) in Robolectric, follows the screens that a finishing
 * activity starts, and prints what the last one shows on a tall phone screen. Kept out of the
 * normal test run.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1400dp")
class StartApp {
    @Test
    fun start() {
        TestHost.prepare()
        val name = System.getProperty("activity")?.takeIf { it.isNotEmpty() } ?: "MenuActivity"
        // Matches on the text after the last dot, so com.pelrerex.coolmath.MenuActivity matches
        // MenuActivity; a name that no launcher has makes first throw NoSuchElementException.
        val launcher = packageManagerLaunchers().first { it.substringAfterLast('.') == name }
        var activity: Activity = Robolectric.buildActivity(Class.forName(launcher).asSubclass(Activity::class.java)).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        while (activity.isFinishing) {
            val next = shadowOf(activity).nextStartedActivity ?: break
            // The started intent must name its component, or the !! throws.
            activity = Robolectric.buildActivity(Class.forName(next.component!!.className).asSubclass(Activity::class.java), next).setup().get()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        }
        println("Screen: ${activity.javaClass.simpleName}")
        show(activity.window.decorView, "  ")
    }

    private fun packageManagerLaunchers(): List<String> {
        val context = org.robolectric.RuntimeEnvironment.getApplication()
        val intent = android.content.Intent(android.content.Intent.ACTION_MAIN).addCategory(android.content.Intent.CATEGORY_LAUNCHER)
        return context.packageManager.queryIntentActivities(intent, 0).map { it.activityInfo.name }
    }

    private fun show(view: View, indent: String) {
        // A hidden or gone view ends the walk for its whole subtree, even for children marked
        // visible.
        if (view.visibility != View.VISIBLE) return
        // Only ids with 0x7f in the top byte, the app's own resource package, are printed by name,
        // so framework ids are skipped; 0x7f0a0012 shifted by 24 gives 0x7f.
        val id = if (view.id != View.NO_ID && view.id ushr 24 == 0x7f) view.resources.getResourceEntryName(view.id) else null
        val text = (view as? TextView)?.text?.toString()?.takeIf { it.isNotEmpty() }
        if (id != null || text != null) println("$indent${id ?: view.javaClass.simpleName}${if (text != null) ": $text" else ""}")
        if (view is ViewGroup) for (i in 0 until view.childCount) show(view.getChildAt(i), "$indent  ")
    }
}
