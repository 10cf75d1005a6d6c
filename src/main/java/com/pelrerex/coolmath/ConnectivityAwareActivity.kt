/*
 * Reports network gains and losses to subclasses, on the UI thread, only between onResume and
 * onPause. Each onResume builds a new callback and registers it, and onPause unregisters it.
 */
package com.pelrerex.coolmath

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkRequest
import android.os.Build
import androidx.appcompat.app.AppCompatActivity

abstract class ConnectivityAwareActivity : AppCompatActivity() {

    private lateinit var networkCallback: ConnectivityManager.NetworkCallback
    private var connectivityManager : ConnectivityManager? = null

    abstract fun onInternetReconnect()
    abstract fun onInternetLost()

    override fun onResume() {
        super.onResume()
        networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                super.onAvailable(network)
                runOnUiThread {
                    onInternetReconnect()
                }
            }

            override fun onLost(network: Network) {
                super.onLost(network)
                runOnUiThread {
                    onInternetLost()
                }
            }
        }
        connectivityManager = application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // From API 24 (N) the callback follows the default network; below that it uses a request
        // from an unmodified NetworkRequest.Builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            connectivityManager?.registerDefaultNetworkCallback(networkCallback)
        } else {
            val requestBuilder = NetworkRequest.Builder()
            connectivityManager?.registerNetworkCallback(requestBuilder.build(), networkCallback)
        }
    }

    override fun onPause() {
        // Relies on onResume having assigned networkCallback, since reading an unassigned lateinit
        // throws.
        connectivityManager?.unregisterNetworkCallback(networkCallback)
        super.onPause()
    }

}
