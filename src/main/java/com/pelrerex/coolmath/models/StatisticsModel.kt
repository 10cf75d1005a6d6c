package com.pelrerex.coolmath.models

import com.google.gson.Gson
import java.util.Date

data class StatisticsModel(
    var recentlyPlayed: MutableList<String>,
    var gamesPlayed: MutableList<String>,
    var enteredBackgroundTimestamp: Date?
) {
    companion object {
        // Falls back to empty statistics when the JSON can't be parsed
        fun from(string: String): StatisticsModel {
            return try {
                // Gson sets fields reflectively without calling the constructor, so any key
                // missing from the JSON leaves that property null.
                val model = Gson().fromJson(string, StatisticsModel::class.java)
                model
            } catch (e: Exception) {
                StatisticsModel(mutableListOf(), mutableListOf(), null)
            }
        }
    }
}
