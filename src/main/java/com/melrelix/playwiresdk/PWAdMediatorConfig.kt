/*
 * Data holder for a mediator setup: a required PWAdMediatorType plus nullable AdColony and Vungle
 * fields, none checked against that type here.
 */
package com.melrelix.playwiresdk

data class PWAdMediatorConfig(
    var type: PWAdMediatorType,
    var adcolony_appId: String?,
    var adcolony_zones: Array<String>?,
    var adcolony_showPrePopup: Boolean?,
    var adcolony_showPostPopup: Boolean?,
    var vungle_placements: Array<String>?,
    var vungle_userId: String?,
    var vungle_startMuted: Boolean?
)
