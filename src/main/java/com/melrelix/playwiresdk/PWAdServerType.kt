/*
 * Server types that PlaywireSDK looks registered bidders up by; Prebid is the only one.
 */
package com.melrelix.playwiresdk

enum class PWAdServerType {
    Prebid
}
