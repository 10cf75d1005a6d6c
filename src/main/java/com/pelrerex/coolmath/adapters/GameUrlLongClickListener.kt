/*
 * Long-press handler for a detail page: it opens the game's game_url through an ACTION_VIEW
 * intent, started from the pager adapter's context.
 */
package com.pelrerex.coolmath.adapters

import android.content.Intent
import android.net.Uri
import android.view.View
import com.pelrerex.coolmath.models.GameModelIdiomAware

internal class GameUrlLongClickListener(
    private val gameModel: GameModelIdiomAware,
    private val adapter: GameDetailPagerAdapter,
    private val gameDetailsPage: View
) : View.OnLongClickListener {

    override fun onLongClick(v: View): Boolean {

        // view url from external browser
        val browserIntent =
            Intent(Intent.ACTION_VIEW, Uri.parse(gameModel.game_url))
        adapter.context.startActivity(browserIntent)

        // Returning true marks the long press as consumed.
        return true
    }
}
