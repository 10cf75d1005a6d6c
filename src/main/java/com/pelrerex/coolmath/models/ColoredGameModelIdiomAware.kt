/*
 * Pairs a game model with an Int color value.
 */
package com.pelrerex.coolmath.models

internal data class ColoredGameModelIdiomAware(
    val game: GameModelIdiomAware, val color: Int
)
