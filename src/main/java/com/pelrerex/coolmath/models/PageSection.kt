/*
 * A titled or untitled list of games, with a hero flag and an optional button title.
 */
package com.pelrerex.coolmath.models

import com.pelrerex.coolmath.MainApplication
import com.pelrerex.coolmath.R

data class PageSection (
        val title: String?,
        val items: List<GameModelIdiomAware>,
        val useHero: Boolean,
        val buttonTitle: String?
) {
    /**
     * Card colors cycle by modulo. With four colors, index 5 gets colors[1].
     */
    fun colorForIndex(index: Int): Int {
        val colors = MainApplication.context.resources.getIntArray(R.array.cardColors)
        return colors[index % colors.size]
    }
}
