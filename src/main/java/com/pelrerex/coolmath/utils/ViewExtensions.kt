/*
 * Colors a view's background from the cardColors array, wrapping the index with modulo.
 */
package com.pelrerex.coolmath.utils

import android.view.View
import com.pelrerex.coolmath.R

fun View.setCardBackgroundColor(colorIndex: Int) {
    val cardColors = this.context.resources.getIntArray(R.array.cardColors)

    this.setBackgroundColor(cardColors[colorIndex % cardColors.size])
}
