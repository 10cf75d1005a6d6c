// Stand-in for the ad SDK maker's AdColony adapter, which no registry serves (see StandInMediator).
package com.melrelix.playwiresdk_adcolony

import android.content.Context
import com.melrelix.playwiresdk.PWAdMediatorType
import com.melrelix.playwiresdk.PlaywireSDK
import com.melrelix.playwiresdk_standin.StandInMediator

class PWAdMediator_AdColony : StandInMediator() {
    companion object {
        fun register(context: Context) {
            PlaywireSDK.setMediatorClassForMediatorType(PWAdMediator_AdColony::class, PWAdMediatorType.AdColony)
        }
    }
}
