/*
 * Checks the phone info menu and the rows it opens, the rate fallback to the store web page, the
 * tablet side menu with its info dialog, and the push and rate prompts. Views are found by their
 * text and clicked through their parent row. The very tall screen qualifier lets every menu row be
 * laid out at once, so texts() sees all of them. TestHost.settle and idle let fragment changes and
 * dialogs finish before a check. The prompt tests count starts a day apart to show when each
 * prompt appears and what its buttons do.
 */
package com.pelrerex.coolmath

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity
import com.pelrerex.coolmath.TestHost.texts
import com.pelrerex.coolmath.TestHost.withText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h2000dp")
class InfoAndPromptsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = TestHost.preferences()

    @Before
    fun setUp() = TestHost.prepare()

    @After
    fun tearDown() = TestHost.closeAll()

    /**
     * Each call consumes one started intent, so the checks must follow the order of the clicks.
     */
    private fun nextIntent() = shadowOf(app).nextStartedActivity

    /**
     * Opens the drawer without animation, then clicks the Information row. Settling between the
     * steps lets each fragment change finish first.
     */
    private fun MenuActivity.openInfoMenu() {
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        drawer.openDrawer(GravityCompat.START, false)
        TestHost.settle(this)
        (withText(findViewById(R.id.menuFragmentContainer), "Information")!!.parent as View).performClick()
        TestHost.settle(this)
    }

    private fun MenuActivity.infoRow(name: String) {
        (withText(findViewById(R.id.menuFragmentContainer), name)!!.parent as View).performClick()
        TestHost.settle(this)
    }

    @Test
    fun infoMenuRowsOpenTheirPagesAndIntents() {
        val activity = TestHost.startMenu()
        activity.openInfoMenu()
        // The info menu shows eight texts.
        assertEquals(8, texts(activity.findViewById<View>(R.id.menuFragmentContainer)).size)
        activity.infoRow("Can't find a game?")
        assertTrue(texts(activity.findViewById<View>(R.id.menuFragmentContainer)).any { it.startsWith("Not every game") })
        // Back returns to the info menu, where the rows below are clicked.
        activity.onBackPressed()
        TestHost.settle(activity)

        activity.infoRow("Rate this app")
        // Rate first tries the store app's market URI for the package.
        assertEquals("market://details?id=com.pelrerex.coolmath", nextIntent().dataString)
        activity.infoRow("Share this app")
        // Share wraps a text intent in a chooser, and the text ends with the store page of the
        // package.
        val chooser = nextIntent()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("Play fun games with me!"))
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("/store/apps/details?id=com.pelrerex.coolmath"))
        activity.infoRow("Contact us")
        // Contact us builds a mailto with a subject and a marker line in the body.
        val mail = nextIntent()
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertTrue(Uri.decode(mail.dataString).startsWith("mailto:feedback@games.example?subject=Games Portal Android App"))
        assertTrue(Uri.decode(mail.dataString).contains("--- Please Do Not Delete Below ---"))
        activity.infoRow("Privacy policy")
        assertEquals("https://m.games.example/app-privacy-policy", nextIntent().dataString)
        activity.infoRow("Terms of use")
        assertEquals("https://m.games.example/app-terms-of-use", nextIntent().dataString)
        activity.infoRow("Attributions")
        // Attributions opens the open-source licences screen, whose title the started activity
        // shows.
        val licences = nextIntent()
        assertEquals(OssLicensesMenuActivity::class.java.name, licences.component!!.className)
        assertTrue(TestHost.screen(TestHost.start(OssLicensesMenuActivity::class.java, licences)).contains("Attributions"))
    }

    @Test
    fun rateFallsBackToTheStoreWebPage() {
        // With this on, starting an intent that nothing resolves fails. Only the web intent gets a
        // resolver, so the market intent fails and launchRateIntent falls back to the web intent.
        shadowOf(app).checkActivities(true)
        val web = Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.pelrerex.coolmath"))
        shadowOf(app.packageManager).addResolveInfoForIntent(web, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" }
        })
        MainApplication.launchRateIntent()
        assertEquals(web.dataString, nextIntent().dataString)
    }

    @Test
    @Config(qualifiers = "sw600dp-w1024dp-h768dp")
    fun tabletShowsTheSideMenuAndTheInfoDialog() {
        // Written before the activity starts, so the menu reads first_start as false.
        TestHost.preferences().edit().putBoolean("first_start", false).commit()
        val controller = TestHost.startController(MenuActivity::class.java)
        val activity = controller.get()
        val side = activity.findViewById<RecyclerView>(R.id.drawerRecycler)
        // On a tablet the menu is a side list that is always shown, so the toggle is hidden.
        assertEquals(listOf("Home", "My Games", "Popular", "Games A-Z", "Run And Jump", "Strategy Puzzle"), texts(side))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.menuToggle).visibility)
        // The home page shows its first game with name and description.
        assertTrue(TestHost.screen(activity).containsAll(listOf("NEW GAMES", "Cube Tumble Path", "Tip the cube onto the exit tile.")))
        (withText(side, "Popular")!!.parent as View).performClick()
        TestHost.idle()
        assertTrue(TestHost.screen(activity).contains("POPULAR GAMES"))

        activity.findViewById<View>(R.id.infoButton).performClick()
        TestHost.idle()
        // The info button opens the dialog as the only InfoDialogFragment.
        val dialog = activity.supportFragmentManager.fragments.filterIsInstance<InfoDialogFragment>().single() as DialogFragment
        val content = dialog.requireView()
        (withText(content, "About")!!.parent as View).performClick()
        TestHost.idle(1)
        // The About row shows its text within the dialog.
        assertTrue(texts(content).contains("Games Portal brings you fun logic and thinking games. Pick a game from the menu and start playing."))

        // a rotation recreates the dialog on the page it showed, and back still steps through it
        controller.recreate()
        TestHost.idle(1)
        // After recreate the fragment is a new instance, and references taken earlier point at the
        // destroyed one.
        val recreated = controller.get().supportFragmentManager.fragments.filterIsInstance<InfoDialogFragment>().single()
        assertTrue(texts(recreated.requireView()).contains("Games Portal brings you fun logic and thinking games. Pick a game from the menu and start playing."))
        // Sends back to the dialog's own window, the way a key press reaches it.
        val back = { recreated.requireDialog().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)); TestHost.idle(1) }
        back()
        // The first back returns to the list of rows.
        assertTrue(texts(recreated.requireView()).contains("Privacy policy"))
        back()
        // The second back closes the dialog.
        assertFalse(recreated.isAdded)
    }

    /**
     * The newest dialog shown; both prompts are AlertDialogs.
     */
    private fun alert() = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun pushPromptOffersNoFromTheSecondPromptAndYesRegisters() {
        TestHost.startMenu()
        var dialog = alert()
        assertTrue(dialog.isShowing)
        // First prompt: the count is 1, so shouldAllowDecline is false and No is hidden.
        assertEquals(View.INVISIBLE, dialog.findViewById<View>(R.id.no)!!.visibility)
        dialog.findViewById<View>(R.id.notNow)!!.performClick()
        assertFalse(dialog.isShowing)

        // a day later the prompt comes back with No
        prefs.edit().putLong("PUSH_LAST_PROMPT_DATE_KEY", System.currentTimeMillis() - 2 * 86400000L).commit()
        TestHost.startMenu()
        dialog = alert()
        // Second prompt: the count is 2, so No shows.
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.no)!!.visibility)
        dialog.findViewById<View>(R.id.yes)!!.performClick()
        assertTrue(ShadowLog.getLogsForTag("FlurryAgent").any { it.msg.contains("Push: Registration Success") })
        // Yes registers, logs the success event, and stops any further prompt.
        assertFalse(PushManager(prefs).promptConditionsHaveBeenMet())
    }

    /**
     * Tells the rate dialog apart from the push prompt by its text, since alert() returns
     * whichever dialog came last.
     */
    private fun rateDialogShowing() = alert().isShowing &&
        TestHost.texts(alert().window!!.decorView).contains("Enjoying the games? Please rate the app.")

    /** Starts MenuActivity a day after the last start, as a returning user would; the prompt
     *  managers, instrumented, read Robolectric's clock. */
    private fun startADayLater() {
        TestHost.closeAll()
        ShadowSystemClock.advanceBy(Duration.ofDays(1))
        TestHost.startMenu()
    }

    @Test
    @Config(instrumentedPackages = ["com.pelrerex.coolmath.RatingManager", "com.pelrerex.coolmath.PushManager"])
    fun rateDialogComesAtTheThirdStartAndAnswersNotNowAndNo() {
        TestHost.startMenu()
        // First start: the push prompt, answered Not now.
        alert().findViewById<View>(R.id.notNow)!!.performClick()
        startADayLater()
        alert().findViewById<View>(R.id.no)!!.performClick()
        // Second start: the push prompt returns with No, which declines for good, and the rate
        // dialog does not appear.
        assertFalse(rateDialogShowing())

        startADayLater()
        // Third start: the rate dialog appears.
        assertTrue(rateDialogShowing())
        alert().findViewById<View>(R.id.notNow)!!.performClick()
        startADayLater()
        // After Not now it stays away the next day.
        assertFalse(rateDialogShowing())
        startADayLater()
        // It returns the day after that.
        assertTrue(rateDialogShowing())
        alert().findViewById<View>(R.id.no)!!.performClick()
        startADayLater()
        // After No it does not come back.
        assertFalse(rateDialogShowing())
    }
}
