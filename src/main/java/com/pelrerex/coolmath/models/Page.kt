/*
 * Describes one screen: its content type, header, game sections and whether to show a
 * find-more-games button.
 */
package com.pelrerex.coolmath.models

import com.pelrerex.coolmath.MainApplication

data class Page(
        val content_type: MenuContentType,
        val header: PageHeader,
        val sections: List<PageSection>,
        val showFindMoreGamesButton: Boolean) {

    companion object {
        /**
         * The title prefers name_page and falls back to name_menu. On a tablet the button flag is
         * always false, whatever the argument.
         */
        fun from (menuItem: MenuModelIdiomAware, section: PageSection, showFindMoreGamesButton: Boolean): Page {
            return Page(
                    content_type = menuItem.content_type,
                    header = PageHeader.Text(menuItem.name_page ?: menuItem.name_menu),
                    sections = listOf(section),
                    showFindMoreGamesButton = !MainApplication.isTablet() && showFindMoreGamesButton)
        }
    }
}
