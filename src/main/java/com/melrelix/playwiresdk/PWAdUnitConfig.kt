/*
 * Mutable data record pairing a server config string and ad unit id with optional ad sizes.
 */
package com.melrelix.playwiresdk

data class PWAdUnitConfig(var serverConfig: String, var adUnitId: String, var adSizes: Array<PWAdSize>?)
