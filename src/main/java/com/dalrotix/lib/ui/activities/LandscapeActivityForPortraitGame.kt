package com.dalrotix.lib.ui.activities

import com.dalrotix.lib.R

/**
 * In-house ad for a portrait game on a landscape screen: as [LandscapeActivityForLandscapeGame],
 * with its own layout and the side pages of the screenshots peeking in.
 */
internal class LandscapeActivityForPortraitGame : LandscapeActivityForLandscapeGame() {
    override val layoutRes = R.layout.activity_landscape_for_portrait_game
    override val adLayout = "LAPGame"
    override val showSidePages = true
}
