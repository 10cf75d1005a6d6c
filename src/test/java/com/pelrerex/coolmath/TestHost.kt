package com.pelrerex.coolmath

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.ProcessLifecycleOwnerInitializer
import com.sun.net.httpserver.HttpServer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import java.net.InetSocketAddress
import java.time.Duration

/**
 * Host set-up that a real device has and Robolectric lacks: a connected Wi-Fi network, the
 * lifecycle-process provider and media info for the click sound. The configuration's update URL
 * points at a server on this machine, which also stands as the proxy for any other address, so no
 * request leaves the machine.
 */
object TestHost {
    /** What the local server answers at /config.json. */
    @Volatile var servedConfig: String = ""
    @Volatile var configRequests = 0
    private val server: HttpServer by lazy {
        HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                val body = if (exchange.requestURI.path == "/config.json") servedConfig.toByteArray() else ByteArray(0)
                if (exchange.requestURI.path == "/config.json") configRequests++
                exchange.sendResponseHeaders(if (body.isEmpty()) 404 else 200, if (body.isEmpty()) -1 else body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
    }
    val configUrl: String get() = "http://127.0.0.1:${server.address.port}/config.json"

    fun prepare() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(100, 0) }
        setOnline(true)
        for (scheme in listOf("http", "https")) {
            System.setProperty("$scheme.proxyHost", "127.0.0.1")
            System.setProperty("$scheme.proxyPort", server.address.port.toString())
        }
        servedConfig = ""
        configRequests = 0
        MainApplication.configurationManager.setDebugUpdateUrl(configUrl)
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer::class.java)
    }

    fun setOnline(online: Boolean) {
        val cm = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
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

    fun preferences() = android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())

    fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** Idles the main looper until the condition holds, for work that other threads finish. */
    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!condition() && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            idle()
        }
    }

    private val started = mutableListOf<ActivityController<*>>()

    /** Builds the activity to resumed; closeAll takes it down again, as leaving the app does. */
    fun <T : Activity> start(activityClass: Class<T>, intent: Intent? = null): T = startController(activityClass, intent).get()

    /** As start, keeping the controller, which can recreate the activity as a rotation does. */
    fun <T : Activity> startController(activityClass: Class<T>, intent: Intent? = null): ActivityController<T> {
        val controller = Robolectric.buildActivity(activityClass, intent).setup()
        started.add(controller)
        idle()
        return controller
    }

    fun closeAll() {
        started.asReversed().forEach { runCatching { it.pause() }; runCatching { it.stop() }; runCatching { it.destroy() } }
        started.clear()
        idle(1)
    }

    /** MenuActivity after its first start, so no welcome screen. */
    fun startMenu(firstStart: Boolean = false): MenuActivity {
        if (!firstStart) preferences().edit().putBoolean("first_start", false).commit()
        return start(MenuActivity::class.java)
    }

    /** Lets animations that advance while drawing (the drawer's) run to their end. */
    fun settle(activity: Activity) {
        val canvas = Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888))
        repeat(50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            activity.window.decorView.draw(canvas)
        }
    }

    /** The texts of the visible text views under view, in layout order. */
    fun texts(view: View): List<String> {
        if (!view.isShown) return emptyList()
        val own = (view as? TextView)?.text?.toString()?.let { listOf(it) } ?: emptyList()
        return own + if (view is ViewGroup) (0 until view.childCount).flatMap { texts(view.getChildAt(it)) } else emptyList()
    }

    fun screen(activity: Activity) = texts(activity.window.decorView)

    /** The first visible view under view whose text is the given one. */
    fun withText(view: View, text: String): View? {
        if (!view.isShown) return null
        if (view is TextView && view.text.toString() == text) return view
        if (view is ViewGroup) (0 until view.childCount).forEach { i -> withText(view.getChildAt(i), text)?.let { return it } }
        return null
    }
}
