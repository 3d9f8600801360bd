/*
 * Holds shared string keys, close-button timer values, orientation names and the no-ad-type
 * marker, all as fixed values read by other code in the library.
 */
package com.dalrotix.lib.utils

object Constant {

    object Keys {
        const val KEY_GAMES_TO_SHOW = "KEY_GAMES_TO_SHOW"
        const val KEY_GAME_TO_SHOW = "KEY_GAME_TO_SHOW"
        const val KEY_AD_TYPE = "AD_TYPE"
        const val KEY_AD_MODEL = "KEY_AD_MODEL"
        const val KEY_CLOSE_BUTTON_TIMER = "KEY_CLOSE_BUTTON_TIMER"
    }

    const val INTERSTITIAL_CLOSE_BUTTON_TIMER = 5

    const val MORE_APPS_CLOSE_BUTTON_TIMER = 0

     val portrait = "portrait"
     val landscape = "landscape"

    const val NO_AD_TYPE = "NoAdType"


}
