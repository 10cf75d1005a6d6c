/*
 * Gathers UMP consent debug options through a chained builder and turns them into a PWUMPDebug
 * whose settings and reset flag only PWUMPManager reads. The reset flag travels beside the UMP
 * debug settings rather than inside them.
 */
package com.melrelix.playwiresdk

import android.content.Context
import com.google.android.ump.ConsentDebugSettings

class PWUMPDebug internal constructor(
    internal val debugSettings: ConsentDebugSettings,
    internal val reset: Boolean
) {
    class PWUMPDebugBuilder(context: Context) {
        private val debugSettingsBuilder = ConsentDebugSettings.Builder(context)
        /**
         * Stays false unless resettingInfo is called.
         */
        private var reset = false
        /**
         * This and forcingNotEEALocation set the same geography, so whichever is called last
         * applies.
         */
        fun forcingEEALocation(): PWUMPDebugBuilder {
            debugSettingsBuilder.setDebugGeography(ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA)
            return this
        }

        fun forcingNotEEALocation(): PWUMPDebugBuilder {
            debugSettingsBuilder.setDebugGeography(ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_NOT_EEA)
            return this
        }

        fun addTestDeviceHashedId(deviceId: String): PWUMPDebugBuilder {
            debugSettingsBuilder.addTestDeviceHashedId(deviceId)
            return this
        }

        fun resettingInfo(): PWUMPDebugBuilder {
            reset = true
            return this
        }

        /**
         * Each call builds a new ConsentDebugSettings from the builder's current state.
         */
        fun build(): PWUMPDebug {
            return PWUMPDebug(debugSettingsBuilder.build(), reset)
        }
    }
}
