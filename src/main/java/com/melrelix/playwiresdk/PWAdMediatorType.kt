/*
 * Lists the two values that PWAdMediatorConfig.type can take.
 */
package com.melrelix.playwiresdk

enum class PWAdMediatorType {
    AdColony,
    Vungle
}
