/*
 * Data holder for an ad server entry: a required name and PWAdServerType, with host, account, both
 * flags and timeout nullable.
 */
package com.melrelix.playwiresdk

data class PWAdServerConfig(var name: String,
                            var serverType: PWAdServerType,
                            var host: String?,
                            var account: String?,
                            var useGeo: Boolean?,
                            var isTest: Boolean?,
                            var timeout: Int?)
