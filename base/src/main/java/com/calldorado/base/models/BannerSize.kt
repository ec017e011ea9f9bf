/*
 * A profile's size text is matched against these names. AdProfilesRepository then takes the
 * largest width and height among a zone's matches.
 */
package com.calldorado.base.models

/**
 * Banner sizes a profile names, with their width and height in dp.
 */
enum class BannerSize(val width: Int, val height: Int) {
    BANNER(320, 50),
    LARGE_BANNER(320, 100),
    MEDIUM_RECTANGLE(300, 250),
    FULL_BANNER(468, 60),
    LEADERBOARD(728, 90)
}
