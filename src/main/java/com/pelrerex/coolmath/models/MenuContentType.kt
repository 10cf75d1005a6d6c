package com.pelrerex.coolmath.models

/**
 * Kind of a menu item, read by Gson from the "content_type" values of the configuration.
 */
enum class MenuContentType {
    HOME,
    MY_GAMES,
    POPULAR_GAMES,
    ALL_GAMES,
    CATEGORY,
    INFORMATION
}
