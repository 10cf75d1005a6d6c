/*
 * Mutable width and height pair, compared by value as a data class.
 */
package com.melrelix.playwiresdk

data class PWAdSize(var width: Int, var height: Int)
