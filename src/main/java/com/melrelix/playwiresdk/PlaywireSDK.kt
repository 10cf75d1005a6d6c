/*
 * Process-wide singleton that parses a JSON ad configuration, looks up server configs and ad units
 * by name, and keeps class registries for bidders and mediators. Configuration must be loaded
 * before setMediatorClassForMediatorType, because a mediator reads its matching config at
 * registration and is initialized only when one is found. Mediator instances persist in a list
 * that GDPR enabling and request building fan out to in registration order.
 */
package com.melrelix.playwiresdk

import android.content.Context
import com.google.android.gms.ads.doubleclick.PublisherAdRequest
import org.json.JSONObject
import kotlin.reflect.KClass

object PlaywireSDK {
    val umpManager = PWUMPManager()
    private var config: PWAdUnitStoreConfig? = null
    private val registry = mutableMapOf<PWAdServerType, KClass<out PWAdBidder>>()
    private val mediators = mutableListOf<PWAdMediator>()

    fun loadFromString(jsonString: String) {
        // Replaces any earlier config; JSONObject throws on malformed text before assignment,
        // leaving the previous config in place.
        config = createStoreConfig(JSONObject(jsonString))
    }
    fun loadFromAssetFile(context: Context, name: String) {
        val text = context.assets.open(name).bufferedReader().use { it.readText() }
        loadFromString(text)
    }

    /**
     * Returns the first exact-name match, or null when nothing is loaded or no entry matches.
     */
    internal fun serverConfigAt(name: String): PWAdServerConfig? = config?.serverConfigs?.firstOrNull { it.name.equals(name) }
    internal fun adUnitAt(name: String): PWAdUnit? = config?.adUnits?.firstOrNull { it.name.equals(name) }
    fun adUnitNames(): List<String> = config?.adUnits?.map { it.name } ?: listOf()

    fun setBidderClassForServerType(bidderClass: KClass<out PWAdBidder>, serverType: PWAdServerType) {
        registry[serverType] = bidderClass
    }
    /**
     * Creates a new bidder on every call through the no-argument constructor; null when no class
     * is registered.
     */
    internal fun getBidderForServerType(serverType: PWAdServerType) = registry[serverType]?.java?.newInstance()

    fun setMediatorClassForMediatorType(mediatorClass: KClass<out PWAdMediator>, mediatorType: PWAdMediatorType) {
        // Reflection needs an accessible no-argument constructor, otherwise this throws.
        val mediator = mediatorClass.java.newInstance()
        val config = config?.mediators?.firstOrNull { it.type == mediatorType }
        if (config != null) {
            mediator.config = config
            mediator.initialize()
        }
        // Added even when left uninitialized, so it still receives GDPR and request builder calls.
        mediators.add(mediator)
    }

    internal fun enableGDPR() {
        mediators.forEach { it.enableGDPR() }
    }

    internal fun configureRequestBuilder(requestBuilder: PublisherAdRequest.Builder) {
        mediators.forEach { it.configureRequestBuilder(requestBuilder) }
    }
}
