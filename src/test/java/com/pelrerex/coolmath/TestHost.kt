package com.pelrerex.coolmath

import android.content.Context
import android.media.MediaPlayer
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import androidx.lifecycle.ProcessLifecycleOwnerInitializer
import org.robolectric.RuntimeEnvironment
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

/**
 * Host set-up that a real device has and Robolectric lacks: a connected Wi-Fi network, the
 * lifecycle-process provider and media info for the click sound.
 */
object TestHost {
    fun prepare() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(100, 0) }
        setOnline(true)
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer::class.java)
    }

    fun setOnline(online: Boolean) {
        val context = RuntimeEnvironment.getApplication()
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val shadow = shadowOf(cm)
        if (online) {
            shadow.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
            val capabilities = ShadowNetworkCapabilities.newInstance()
            shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadow.setNetworkCapabilities(cm.activeNetwork, capabilities)
        } else {
            shadow.setActiveNetworkInfo(null)
        }
    }
}
