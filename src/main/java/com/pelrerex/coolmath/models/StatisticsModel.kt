package com.pelrerex.coolmath.models

import com.google.gson.Gson
import java.util.Date

data class StatisticsModel(
    var recentlyPlayed: MutableList<String> = mutableListOf(),
    var gamesPlayed: MutableList<String> = mutableListOf(),
    var enteredBackgroundTimestamp: Date? = null
) {
    companion object {
        // Falls back to empty statistics when the JSON is empty or can't be parsed
        fun from(string: String): StatisticsModel {
            return try {
                // Gson builds the model with the no-argument constructor that the defaults give, so
                // any key missing from the JSON keeps its default.
                Gson().fromJson(string, StatisticsModel::class.java)
            } catch (e: Exception) {
                StatisticsModel(mutableListOf(), mutableListOf(), null)
            }
        }
    }
}
