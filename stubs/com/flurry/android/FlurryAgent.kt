// Stand-in for Flurry analytics (the served 12.x and 13.x dropped onPageView). No analytics server
// is reachable here, so every event, with its parameters and, for an ended timed event, its
// duration, is written to the Android log under the tag FlurryAgent.
package com.flurry.android

import android.content.Context
import android.util.Log

object FlurryAgent {
    private const val TAG = "FlurryAgent"
    private val timedEventStarts = mutableMapOf<String, Long>()

    class Builder {
        private var logEnabled = false

        fun withLogEnabled(enabled: Boolean): Builder {
            logEnabled = enabled
            return this
        }

        fun withCaptureUncaughtExceptions(capture: Boolean): Builder = this

        fun build(context: Context, apiKey: String) {
            Log.i(TAG, "session started, log enabled: $logEnabled")
        }
    }

    fun logEvent(event: String) = logEvent(event, emptyMap(), false)

    fun logEvent(event: String, params: Map<String, String>) = logEvent(event, params, false)

    fun logEvent(event: String, params: Map<String, String>, timed: Boolean) {
        if (timed) {
            synchronized(timedEventStarts) { timedEventStarts[event] = System.currentTimeMillis() }
        }
        Log.i(TAG, "event: $event $params${if (timed) " timed" else ""}")
    }

    fun endTimedEvent(event: String) = endTimedEvent(event, emptyMap())

    fun endTimedEvent(event: String, params: Map<String, String>) {
        val start = synchronized(timedEventStarts) { timedEventStarts.remove(event) }
        val duration = if (start == null) "not started" else "${System.currentTimeMillis() - start} ms"
        Log.i(TAG, "end timed event: $event $params duration: $duration")
    }

    fun onPageView() {
        Log.i(TAG, "page view")
    }
}
