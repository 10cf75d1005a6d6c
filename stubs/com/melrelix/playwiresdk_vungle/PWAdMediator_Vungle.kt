// Stand-in for the ad SDK maker's Vungle adapter, which no registry serves (see StandInMediator).
package com.melrelix.playwiresdk_vungle

import android.content.Context
import com.melrelix.playwiresdk.PWAdMediatorType
import com.melrelix.playwiresdk.PlaywireSDK
import com.melrelix.playwiresdk_standin.StandInMediator

class PWAdMediator_Vungle : StandInMediator() {
    companion object {
        fun register(context: Context) {
            PlaywireSDK.setMediatorClassForMediatorType(PWAdMediator_Vungle::class, PWAdMediatorType.Vungle)
        }
    }
}
