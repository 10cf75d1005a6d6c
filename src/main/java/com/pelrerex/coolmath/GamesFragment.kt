/*
 * Shows a page of game sections as a sectioned, scale-animated list, and fits its columns and
 * toolbar to the screen. setup() rebuilds the adapter, layout manager, empty notice and toolbar
 * from the shared filterName, mode and dataSource state. It runs from onResume, from configuration
 * changes and from setDataSource, and it does nothing while the view does not exist. Game, header,
 * footer and toolbar taps go through a listener that onAttach takes from the host and onDetach
 * clears. A tap on the toolbar logo opens a debug popup menu whose choices are passed to the same
 * listener.
 */
package com.pelrerex.coolmath

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.PopupMenu
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.pelrerex.coolmath.adapters.GamesSelection
import com.pelrerex.coolmath.models.GameModelIdiomAware
import com.pelrerex.coolmath.models.MenuContentType
import com.pelrerex.coolmath.models.MenuModelIdiomAware
import com.pelrerex.coolmath.models.Page
import com.pelrerex.coolmath.models.PageHeader
import com.pelrerex.coolmath.models.PageSection

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter

import jp.wasabeef.recyclerview.adapters.ScaleInAnimationAdapter

import java.util.Locale

class GamesFragment : Fragment() {
    /**
     * Menu name of the last applied option, which setDataSource compares so that a repeated call
     * without force is skipped.
     */
    private var filterName: String? = null
    /**
     * Content type of the current menu option; setup shows the empty notice only when it is
     * MY_GAMES.
     */
    private var mode: MenuContentType = MenuContentType.INFORMATION
    /**
     * Page that setup renders; when it is null the adapter has no sections.
     */
    var dataSource: Page? = null

    /**
     * Callbacks the host activity implements; onAttach stores the host as the listener only if it
     * implements this.
     */
    interface GamesFragmentListener {
        fun navigateToGame(gameModel: GameModelIdiomAware)
        fun navigateToDetailsPager(gameModel: GameModelIdiomAware, page: Page)
        fun toggleMenu()
        fun showInfoPopupWindow(v: View)
        fun seeAllPopular()
        fun debugMenuOption(menu_id: Int)
    }

    /**
     * Null before attach to an implementing host and after onDetach; each call goes through ?., so
     * taps made then do nothing.
     */
    internal var listener: GamesFragmentListener? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_games, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<ImageView>(R.id.toolbarLogo).setOnClickListener(ShowDebugMenuClickListener(this))
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is GamesFragmentListener) {
            this.listener = context
        }
    }

    override fun onResume() {
        super.onResume()
        // A data source set before the view existed is first shown here.
        setup()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Rebuilds because a change such as rotation alters the width that decides the span count.
        setup()
    }

    private fun setup() {
        // Before the view exists only the data source is kept; onResume shows it.
        view?.findViewById<RecyclerView>(R.id.gameList) ?: return

        // Example: width 1080, tablet menu width 300 and min card width 400 give 780 available,
        // which is less than 800, so spanCount becomes 1.
        var spanCount = 2
        val minWidth = resources.getDimensionPixelSize(R.dimen.min_card_width)
        val metrics = DisplayMetrics()
        // If activity is null the metrics keep zero width, availableWidth goes negative and one
        // column is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            activity?.display?.getRealMetrics(metrics)
        } else {
            activity?.windowManager?.defaultDisplay?.getMetrics(metrics);

        }

        // The tablet menu width is subtracted whatever the device type.
        val availableWidth = metrics.widthPixels - resources.getDimensionPixelSize(R.dimen.tablet_menu_width)
        if (availableWidth < 2 * minWidth) {
            spanCount = 1
        }

        val sectionedAdapter = getSectionedAdapter(dataSource, spanCount)

        setupSections(sectionedAdapter, spanCount)
        // the empty notice is only shown for My Games

        val emptyState = if (mode == MenuContentType.MY_GAMES)  dataSource?.sections.isNullOrEmpty() else false
        // In MY_GAMES mode a null data source counts as empty, since isNullOrEmpty is true for
        // null.
        setupEmptyView(emptyState)
        setupToolbar()
    }

    override fun onDetach() {
        super.onDetach()
        this.listener = null
    }

    /**
     * Builds one GamesSelection per page section, in page order, with titles uppercased in the
     * default locale.
     */
    private fun getSectionedAdapter(dataSource: Page?, spanCount: Int): SectionedRecyclerViewAdapter {
        val sectionAdapter = SectionedRecyclerViewAdapter()

        dataSource?.sections?.forEach { dbSection: PageSection ->
            val section = GamesSelection()
            section.itemList = dbSection.items
            if (dbSection.title != null) {
                section.title = dbSection.title.uppercase(Locale.getDefault())
                section.hasHeader = true
            } else {
                section.hasHeader = false
            }
            // Bound reference, so a game click reaches onGameClick, which adds the current page.
            section.gameClickListener = ::onGameClick
            section.spanCount = spanCount
            // A footer is shown on non-tablets when the page asks for the find-more button, on the
            // section equal to the page's last section.
            section.hasFooter = !MainApplication.isTablet() && dataSource.showFindMoreGamesButton && dataSource.sections.last() == dbSection
            section.heroMode = dbSection.useHero

            // See-all is turned on only for sections with a button title, and any such header
            // click calls seeAllPopular.
            if (dbSection.buttonTitle != null) {
                section.seeAllEnabled = true
                section.headerClickListener = {
                    listener?.seeAllPopular()
                }
            }
            // Set on every section, though it can be used only where hasFooter is true.
            section.moreGamesClickListener = {
                listener?.toggleMenu()
            }

            sectionAdapter.addSection(section)


        }
        return sectionAdapter
    }


    /**
     * requireView throws without a view, which setup rules out by checking the view first.
     */
    private fun setupSections(sectionedAdapter: SectionedRecyclerViewAdapter, spanCount: Int) {
        val gameList = requireView().findViewById<RecyclerView>(R.id.gameList) ?: return

        // A grid is used only on tablets with more than one column; a phone with spanCount 2 still
        // gets a single-column linear list.
        if (spanCount > 1 && MainApplication.isTablet()) {
            // granular control of the columns
            val layoutManager = GridLayoutManager(context, spanCount)



            // Set the constraint on the recycler view to spanCount cards wide
            val cardWidth = resources.getDimensionPixelSize(R.dimen.card_width) + resources.getDimensionPixelSize(R.dimen.card_side_margin) * 2
            // Example: a 300 px card with 8 px side margins takes 316 px, so two columns cap the
            // list at 632 px.
            val viewWidth = cardWidth * spanCount

            // Clones the container's constraints, caps the list's max width and applies the set
            // back to the same container.
            val set = ConstraintSet()
            set.clone(requireView().findViewById<ConstraintLayout>(R.id.container))
            set.constrainMaxWidth(R.id.gameList, viewWidth)

            set.applyTo(requireView().findViewById<ConstraintLayout>((R.id.container)))

            // The first item of a hero section, headers and footers fill the whole row; every
            // other item takes one column.
            layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    val sectionPosition = sectionedAdapter.getPositionInSection(position)
                    if (sectionPosition == 0) {
                        // The !! cast holds because getSectionedAdapter adds only GamesSelection
                        // sections.
                        if ((sectionedAdapter.getSectionForPosition(position) as GamesSelection?)!!.heroMode) {
                            return layoutManager.spanCount
                        }
                    }
                    if (sectionedAdapter.getSectionItemViewType(position) == SectionedRecyclerViewAdapter.VIEW_TYPE_HEADER) {
                        return layoutManager.spanCount
                    }

                    if (sectionedAdapter.getSectionItemViewType(position) == SectionedRecyclerViewAdapter.VIEW_TYPE_FOOTER) {
                        return layoutManager.spanCount
                    }

                    return 1
                }
            }

            gameList.layoutManager = layoutManager


        } else {

            // simple linear layout manager for 1 column
            gameList.layoutManager = LinearLayoutManager(context)
        }


        // Scale animations for the list
        val animation = ScaleInAnimationAdapter(sectionedAdapter)
        // Wraps the sectioned adapter so items scale in over 100 ms; the wrapper is what the list
        // holds.
        animation.setDuration(100)
        gameList.adapter = animation
    }


    /**
     * Switches between a text title, the logo, or a default title according to the page header.
     */
    private fun setupToolbar() {
        if (dataSource?.header is PageHeader.Text) {
            requireView().findViewById<ImageView>(R.id.toolbarLogo)?.visibility = View.GONE
            requireView().findViewById<TextView>(R.id.toolbarTitle)?.visibility = View.VISIBLE
            // The header was just checked to be a Text, so the data source is non-null here.
            val title = (checkNotNull(dataSource).header as PageHeader.Text).title.uppercase(Locale.getDefault())
            // Long titles are shrunk: "FEATURED GAMES" has 14 characters and keeps 26sp, while 16
            // or more characters get 22sp.
            if (title.length > 15) {
                requireView().findViewById<TextView>(R.id.toolbarTitle)
                        ?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22F)
            } else {
                requireView().findViewById<TextView>(R.id.toolbarTitle)
                        ?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26F)
            }

            requireView().findViewById<TextView>(R.id.toolbarTitle)?.text = title

        } else if (dataSource?.header is PageHeader.Logo) {
            requireView().findViewById<TextView>(R.id.toolbarTitle)?.visibility = View.GONE
            requireView().findViewById<ImageView>(R.id.toolbarLogo)?.visibility = View.VISIBLE

        } else {
            // Reached for a null data source or any other header, and shows the app's default
            // title in upper case.
            requireView().findViewById<ImageView>(R.id.toolbarLogo)?.visibility = View.GONE
            requireView().findViewById<TextView>(R.id.toolbarTitle)?.visibility = View.VISIBLE

            // Default title
            requireView().findViewById<TextView>(R.id.toolbarTitle)?.text = getString(R.string.title_activity_menu).uppercase(Locale.getDefault())
        }

        // Hide menu toggle on tablet
        requireView().findViewById<ImageButton>(R.id.menuToggle)?.visibility = if (MainApplication.isTablet()) View.GONE else View.VISIBLE
        // The click handler is set even on tablets, where the toggle is hidden.
        requireView().findViewById<ImageButton>(R.id.menuToggle)?.setOnClickListener {
            listener?.toggleMenu()
        }

        // show info button on tablet
        requireView().findViewById<ImageButton>(R.id.infoButton)?.visibility = if (!MainApplication.isTablet()) View.GONE else View.VISIBLE

        // The info button is visible only on tablets; its click passes the button view on while a
        // context exists.
        requireView().findViewById<ImageButton>(R.id.infoButton)?.setOnClickListener { v ->
            if (context != null) {
                listener?.showInfoPopupWindow(v)
            }
        }

    }


    /**
     * The empty notice is shown or hidden; it is never left in its previous state.
     */
    private fun setupEmptyView(visible: Boolean) {
        requireView().findViewById<LinearLayout>(R.id.emptyListNotice)?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * Only the menu name is compared, so new data under the same name is applied only with force.
     */
    fun setDataSource(menuOption: MenuModelIdiomAware, dataSource: Page?, force: Boolean) {
        // Avoid resetting the dataSource if it hasn't changed.
        if (!force && filterName == menuOption.name_menu) return


        // Stored before setup, so if the view does not exist yet onResume still renders this page.
        this.filterName = menuOption.name_menu
        this.mode = menuOption.content_type
        this.dataSource = dataSource

        setup()
    }

    /**
     * Ignored when there is no data source; otherwise the whole page goes to the details pager
     * with the game.
     */
    fun onGameClick(game: GameModelIdiomAware) {
        dataSource?.let {
            listener?.navigateToDetailsPager(game, it)

        }
    }
    /**
     * The popup is anchored on the toolbar logo, with the updateURL item retitled to the
     * configured debug server name.
     */
    internal fun showDebugMenu() {
        context?.let {
            val popupMenu = PopupMenu(it, requireView().findViewById<ImageView>(R.id.toolbarLogo))
            popupMenu.menuInflater.inflate(R.menu.debug_popup, popupMenu.menu)

            val server = MainApplication.configurationManager.debugMenuServerName
            val item = popupMenu.menu.findItem(R.id.updateURL)
            item.setTitle(server)

            // Every item click sends its id to the listener, and returning true marks the click
            // handled.
            popupMenu.setOnMenuItemClickListener {v: MenuItem? -> this.listener?.debugMenuOption(v!!.itemId); true; }
            popupMenu.show()
        }
    }

}
