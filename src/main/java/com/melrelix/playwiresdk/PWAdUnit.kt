/*
 * Describes an ad unit: name, strategy, mode and gadUnitId are required, while adUnitConfigs,
 * autorefreshTime and gadSizes may be null.
 */
package com.melrelix.playwiresdk

data class PWAdUnit(var name: String,
                    var adUnitConfigs: Array<PWAdUnitConfig>?,
                    var strategy: PWAdBidStrategyType,
                    var mode: PWAdMode,
                    var autorefreshTime: Double?,
                    var gadUnitId: String,
                    var gadSizes: Array<PWAdSize>?
)
