/*
 * Pairs game items with color ints, and colorForIndex reads a color by position.
 */
package com.pelrerex.coolmath.models

data class Instructions(val items: List<GameModelIdiomAware>, val colors: List<Int>) {
	fun colorForIndex(index: Int) = this.colors[index]
}
