/*
 * Robolectric tests that drive MenuActivity through its drawer, toolbar, home lists, game detail
 * pager and logo debug popup, and check the visible text, the intents it starts and the stored
 * preferences. Each test starts its activity through TestHost after TestHost.prepare, and
 * TestHost.closeAll runs afterwards. Rows and buttons are found by their label text and clicked
 * through parent views. The private extensions below therefore open the drawer and settle layout
 * before a lookup, because a row that is not laid out yields no text to match.
 */
package com.pelrerex.coolmath

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.pelrerex.coolmath.TestHost.texts
import com.pelrerex.coolmath.TestHost.withText
import com.pelrerex.coolmath.adapters.MenuAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/**
 * The 2000dp height gives the drawer and game lists room to lay out many rows at once, which the
 * text lookups depend on because they only see views that exist.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h2000dp")
class MenuActivityTest {
    @Before
    fun setUp() = TestHost.prepare()

    @After
    fun tearDown() = TestHost.closeAll()

    /**
     * On the home page this view is GONE, as the drawer test asserts, so only other pages give a
     * meaningful title.
     */
    private fun MenuActivity.title() = findViewById<TextView>(R.id.toolbarTitle).text.toString()
    /**
     * Opens the drawer first so the menu fragment is laid out, then returns the parent of the
     * matching label, which is where the row's click is expected. The !! fails the test with a
     * NullPointerException when no row has that text.
     */
    private fun MenuActivity.drawerRow(name: String): View {
        openDrawer()
        return withText(findViewById(R.id.menuFragmentContainer), name)!!.parent as View
    }
    /**
     * Opens without animation and only when closed, so repeated calls never toggle the drawer
     * shut. Settling before and after lets pending layout finish on both sides of the change.
     */
    private fun MenuActivity.openDrawer() {
        TestHost.settle(this)
        if (!drawer().isDrawerOpen(GravityCompat.START)) drawer().openDrawer(GravityCompat.START, false)
        TestHost.settle(this)
    }
    private fun MenuActivity.drawer() = findViewById<DrawerLayout>(R.id.drawer_layout)

    @Test
    fun appStartShowsHomeFromGamesJsonAndRefreshesOnResume() {
        // On a fresh start nothing has been played yet, so the home page shows the new and popular
        // sections but no Keep Playing section.
        val activity = TestHost.startMenu()
        val home = TestHost.screen(activity)
        assertTrue(home.containsAll(listOf("NEW GAMES", "POPULAR", "See All", "Cube Tumble Path", "Ember and Brook")))
        assertFalse(home.contains("KEEP PLAYING"))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.toolbarLogo).visibility)
        // The 360dp-wide configuration is expected to be reported to analytics as a phone.
        assertTrue(ShadowLog.getLogsForTag("FlurryAgent").any { it.msg.contains("Device: phone") })
        // the process lifecycle's resume asks the update URL for a new configuration
        TestHost.waitFor { TestHost.configRequests > 0 }
        assertTrue(TestHost.configRequests > 0)

        // Index 2 is the Popular entry, as the See All test's selectedPos shows. Playing its first
        // game records it, and going to My Games and back to Home rebuilds the home page so the
        // Keep Playing section now appears.
        activity.navigateToGame(MainApplication.configurationManager.dataSource(activity.menu[2])!!.sections[0].items[0])
        activity.drawerRow("My Games").performClick()
        activity.drawerRow("Home").performClick()
        TestHost.idle()
        assertTrue(TestHost.screen(activity).containsAll(listOf("KEEP PLAYING", "Ember and Brook")))
    }

    @Test
    fun welcomeScreenShowsOnTheFirstStartOnlyAndLetsGoClosesIt() {
        // With firstStart set, the menu's next started activity is expected to be WelcomeActivity.
        val menu = TestHost.startMenu(firstStart = true)
        val intent = shadowOf(menu).nextStartedActivity
        assertEquals(WelcomeActivity::class.java.name, intent.component!!.className)
        val welcome = TestHost.start(WelcomeActivity::class.java, intent)
        // Idling lets the welcome animation finish, which leaves the button and text fully opaque
        // and the airplane hidden.
        TestHost.idle(6)
        assertEquals(1f, welcome.findViewById<View>(R.id.letsGo).alpha)
        assertEquals(1f, welcome.findViewById<View>(R.id.welcomeText).alpha)
        assertEquals(View.INVISIBLE, welcome.findViewById<View>(R.id.airplane).visibility)
        welcome.findViewById<View>(R.id.letsGo).performClick()
        assertTrue(welcome.isFinishing)

        // A later menu start launches nothing, so the welcome screen is not shown a second time.
        val again = TestHost.start(MenuActivity::class.java)
        assertNull(shadowOf(again).nextStartedActivity)
    }

    @Test
    fun drawerMenuOpensEachPageAndBackGoesOneLevelAtATime() {
        val activity = TestHost.startMenu()
        activity.openDrawer()
        val menu = texts(activity.findViewById<View>(R.id.menuFragmentContainer))
        // Expected drawer labels, top to bottom, including the category entries that come from the
        // configuration.
        assertEquals(listOf("Home", "My Games", "Popular", "Games A-Z", "Run And Jump", "Strategy Puzzle", "Information"), menu)
        val icon = activity.drawerRow("My Games").findViewById<ImageView>(R.id.icon)
        assertEquals(R.drawable.heart, shadowOf(icon.drawable).createdFromResId)

        // After closing the drawer, the toolbar toggle must open it again.
        activity.drawer().closeDrawer(GravityCompat.START)
        TestHost.settle(activity)
        activity.findViewById<View>(R.id.menuToggle).performClick()
        TestHost.settle(activity)
        assertTrue(activity.drawer().isDrawerOpen(GravityCompat.START))
        // Picking a page sets the toolbar title and closes the drawer.
        activity.drawerRow("Popular").performClick()
        TestHost.settle(activity)
        assertEquals("POPULAR GAMES", activity.title())
        assertFalse(activity.drawer().isDrawerOpen(GravityCompat.START))
        activity.drawerRow("Games A-Z").performClick()
        TestHost.idle()
        assertEquals("GAMES A-Z", activity.title())
        assertEquals("Corner Pie Kitchen", texts(activity.findViewById<View>(R.id.gameList))[0])
        activity.drawerRow("Run And Jump").performClick()
        TestHost.idle()
        assertEquals("RUN AND JUMP", activity.title())
        // Each game row on a category page contributes two texts, so the even indices are the
        // titles. Only the first three titles are compared.
        assertEquals(listOf("Star Tube Sprint", "Ramp Rider Rally", "Wobble Van"), texts(activity.findViewById<View>(R.id.gameList)).filterIndexed { i, _ -> i % 2 == 0 }.take(3))
        activity.drawerRow("Home").performClick()
        TestHost.idle()
        // The home page hides the toolbar title instead of setting one.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.toolbarTitle).visibility)

        // Information opens a submenu and About a page over it; back leaves them one at a time
        activity.drawerRow("Information").performClick()
        TestHost.settle(activity)
        activity.drawerRow("About").performClick()
        TestHost.settle(activity)
        assertTrue(texts(activity.findViewById<View>(R.id.menuFragmentContainer)).contains("About"))
        // Each back press undoes one level. It goes from About to the Information submenu, then to
        // the main menu, then closes the drawer, and only the last press finishes the activity.
        activity.onBackPressed()
        TestHost.settle(activity)
        assertTrue(texts(activity.findViewById<View>(R.id.menuFragmentContainer)).contains("Privacy policy"))
        activity.onBackPressed()
        TestHost.settle(activity)
        assertTrue(texts(activity.findViewById<View>(R.id.menuFragmentContainer)).contains("Games A-Z"))
        activity.onBackPressed()
        TestHost.settle(activity)
        assertFalse(activity.drawer().isDrawerOpen(GravityCompat.START))
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun seeAllOpensPopularAndMovesTheMenuSelection() {
        val activity = TestHost.startMenu()
        // See All is looked up in the whole window because it sits on the home page, not in the
        // game list.
        withText(activity.window.decorView, "See All")!!.performClick()
        TestHost.idle()
        assertEquals("POPULAR GAMES", activity.title())
        val adapter = activity.findViewById<RecyclerView>(R.id.drawerRecycler).adapter as MenuAdapter
        // Moving to Popular through See All also moves the drawer highlight to Popular's position,
        // 2.
        assertEquals(2, adapter.selectedPos)
    }

    @Test
    fun gameDetailsOpenOnTheTappedGameInItsColoursAndPlayStartsIt() {
        val activity = TestHost.startMenu()
        (withText(activity.findViewById(R.id.gameList), "Star Tube Sprint")!!.parent.parent.parent as View).performClick()
        TestHost.idle()
        var details = activity.supportFragmentManager.fragments.filterIsInstance<GameDetailFragment>().single()
        val pager = details.requireView().findViewById<ViewPager>(R.id.cardPager)
        // The pager opens at index 1, and that page's card uses the second entry of cardColors.
        assertEquals(1, pager.currentItem)
        // A ViewPager only keeps pages near the current one as children, so the page is picked out
        // by its title rather than by child index.
        val page = (0 until pager.childCount).map { pager.getChildAt(it) }
            .single { it.findViewById<TextView>(R.id.gameTitle).text == "Star Tube Sprint" }
        val blue = activity.resources.getIntArray(R.array.cardColors)[1]
        assertEquals(blue, page.findViewById<CardView>(R.id.cardView).cardBackgroundColor.defaultColor)

        // A long press opens the game's web address with ACTION_VIEW instead of playing in the
        // app.
        page.performLongClick()
        val url = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, url.action)
        assertEquals("https://www.arcade.example/star-tube-sprint/index.html", url.dataString)

        // The floating button dismisses the detail fragment.
        page.findViewById<View>(R.id.fab).performClick()
        TestHost.idle()
        assertTrue(activity.supportFragmentManager.fragments.none { it is GameDetailFragment })

        (withText(activity.findViewById(R.id.gameList), "Star Tube Sprint")!!.parent.parent.parent as View).performClick()
        TestHost.idle()
        details = activity.supportFragmentManager.fragments.filterIsInstance<GameDetailFragment>().single()
        val pages = details.requireView().findViewById<ViewPager>(R.id.cardPager)
        (0 until pages.childCount).map { pages.getChildAt(it) }.single { it.findViewById<TextView>(R.id.gameTitle).text == "Star Tube Sprint" }
            .findViewById<View>(R.id.playButton).performClick()
        TestHost.idle()
        val game = shadowOf(activity).nextStartedActivity
        assertEquals(GameplayActivity::class.java.name, game.component!!.className)
        assertTrue(activity.supportFragmentManager.fragments.none { it is GameDetailFragment })
    }

    @Test
    fun myGamesShowsTheEmptyNoticeThenRecentlyPlayed() {
        val activity = TestHost.startMenu()
        activity.drawerRow("My Games").performClick()
        TestHost.idle()
        assertEquals("MY GAMES", activity.title())
        // With no games played, My Games shows the empty-list notice.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.emptyListNotice).visibility)

        val games = MainApplication.configurationManager.dataSource(activity.menu[2])!!.sections[0].items
        // Two plays are recorded. Going Home and back to My Games rebuilds the list, so the notice
        // hides and a Recently Played heading comes first.
        activity.navigateToGame(games[0])
        activity.navigateToGame(games[2])
        activity.drawerRow("Home").performClick()
        activity.drawerRow("My Games").performClick()
        TestHost.idle()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.emptyListNotice).visibility)
        assertEquals(listOf("RECENTLY PLAYED", "Ramp Rider Rally"), texts(activity.findViewById<View>(R.id.gameList)).take(2))
    }

    @Test
    fun debugMenuOnTheLogoShowsTheServerAndDoesEachEntry() {
        val activity = TestHost.startMenu()
        // Taps the logo and reads every entry title from the newest popup. The ListView is either
        // the popup content itself or its first child. Titles are read before the click, so entry
        // 0 shows the server as it was before the pick. A negative position only reads the titles.
        fun openAndPick(position: Int): List<String> {
            activity.findViewById<View>(R.id.toolbarLogo).performClick()
            TestHost.idle()
            val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow ?: error("no popup")
            val list = popup.contentView as? ListView ?: (popup.contentView as android.view.ViewGroup).getChildAt(0) as ListView
            val titles = (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }
            if (position >= 0) list.performItemClick(list.getChildAt(position), position, 0)
            TestHost.idle()
            return titles
        }
        // Entry 0 names the current server. Each refresh pick is checked by the next call, so dev
        // is followed by DEV, stage by STAGE, and prod by PROD.
        assertEquals(listOf("PROD", "Refresh prod", "Refresh dev", "Refresh stage", "Reset cache", "Show rate", "Reset push", "Reset welcome"), openAndPick(2))
        assertEquals("Refresh from dev started", ShadowToast.getTextOfLatestToast())
        assertEquals("DEV", openAndPick(3)[0])
        assertEquals("STAGE", openAndPick(1)[0])
        assertEquals("PROD", openAndPick(4)[0])
        assertEquals("Reset cache completed", ShadowToast.getTextOfLatestToast())
        // Show rate opens the rating dialog. Pressing Yes opens the app's store page and stores
        // RATED_CURRENT_VERSION_KEY.
        openAndPick(5)
        assertEquals("Show rate dialog", ShadowToast.getTextOfLatestToast())
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.yes).performClick()
        assertEquals("market://details?id=com.pelrerex.coolmath", shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.dataString)
        assertTrue(TestHost.preferences().getBoolean("RATED_CURRENT_VERSION_KEY", false))
        // Reset push makes the push prompt due again, and Reset welcome sets first_start back to
        // true.
        openAndPick(6)
        assertTrue(PushManager(TestHost.preferences()).promptConditionsHaveBeenMet())
        openAndPick(7)
        assertTrue(TestHost.preferences().getBoolean("first_start", true))
    }

    @Test
    fun remoteConfigurationRefreshRebuildsTheMenu() {
        // Serves a copy of the bundled games.json with one menu name changed. The replace only
        // matches that exact spacing, and if it finds nothing, the wait below never succeeds.
        val json = activityAssets("games.json").replace("\"name_menu\": \"Strategy Puzzle\"", "\"name_menu\": \"Puzzles\"")
        TestHost.servedConfig = json
        val activity = TestHost.startMenu()
        activity.openDrawer()
        // The drawer only rebuilds after the remote request completes, so the test waits for the
        // new name rather than checking at once.
        TestHost.waitFor { texts(activity.findViewById<View>(R.id.menuFragmentContainer)).contains("Puzzles") }
        assertTrue(texts(activity.findViewById<View>(R.id.menuFragmentContainer)).contains("Puzzles"))
    }

    /**
     * Reads a bundled asset as one string, decoded as UTF-8 by Kotlin's default.
     */
    private fun activityAssets(name: String) = RuntimeEnvironment.getApplication().assets.open(name).bufferedReader().readText()
}
