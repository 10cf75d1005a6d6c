package com.melrelix.playwiresdk

import com.google.gson.Gson
import org.json.JSONObject

/**
 * Everything a config file holds. A list missing from the JSON stays null.
 */
data class PWAdUnitStoreConfig(
    var serverConfigs: List<PWAdServerConfig>?,
    var adUnits: List<PWAdUnit>?,
    var mediators: List<PWAdMediatorConfig>?
)

/**
 * Keys are the data classes' property names; enums are read by their constant names, and absent
 * optional fields stay null.
 */
internal fun createStoreConfig(json: JSONObject): PWAdUnitStoreConfig =
    Gson().fromJson(json.toString(), PWAdUnitStoreConfig::class.java)
