/*
 * Counts outstanding tasks; the callback passed to notify runs once the enter and leave calls
 * balance out.
 */
package com.melrelix.playwiresdk

class DispatchGroup {
    private var runnable: (() -> Unit)? = null
    private var count = 0

    @Synchronized
    fun enter() {
        count++
    }

    @Synchronized
    fun leave() {
        count--
        notifyGroup()
    }

    @Synchronized
    fun notify(r: () -> Unit) {
        runnable = r
        notifyGroup()
    }

    private fun notifyGroup() {
        // The callback stays stored, so every later leave that brings the count to zero or below
        // runs it again.
        if (count <= 0) {
            runnable?.invoke()
        }
    }
}
