// Stand-in for Google's User Messaging Platform consent SDK, which no registry here serves. The
// debug geography decides, as it does for the real service: in the EEA consent is REQUIRED and a
// form is available until the user consents; elsewhere it is NOT_REQUIRED and there is no form.
// Requests and form loads need a network; a shown form is accepted at once (OBTAINED), unless its
// activity is finishing. Results are posted to the main thread, as the real SDK delivers them.
package com.google.android.ump

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper

class ConsentDebugSettings private constructor(internal val debugGeography: Int) {
    object DebugGeography {
        const val DEBUG_GEOGRAPHY_DISABLED = 0
        const val DEBUG_GEOGRAPHY_EEA = 1
        const val DEBUG_GEOGRAPHY_NOT_EEA = 2
    }

    class Builder(context: Context) {
        private var debugGeography = DebugGeography.DEBUG_GEOGRAPHY_DISABLED

        fun setDebugGeography(geography: Int): Builder {
            debugGeography = geography
            return this
        }

        /**
         * The id is ignored here, whereas the real SDK applies the debug geography only on devices
         * registered this way.
         */
        fun addTestDeviceHashedId(hashedId: String): Builder = this

        fun build() = ConsentDebugSettings(debugGeography)
    }
}

class ConsentRequestParameters private constructor(internal val debugSettings: ConsentDebugSettings?) {
    class Builder {
        private var debugSettings: ConsentDebugSettings? = null

        fun setConsentDebugSettings(settings: ConsentDebugSettings): Builder {
            debugSettings = settings
            return this
        }

        /**
         * The flag is dropped here, unlike the real SDK, which sends it with the consent request.
         */
        fun setTagForUnderAgeOfConsent(underAge: Boolean): Builder = this

        fun build() = ConsentRequestParameters(debugSettings)
    }
}

class FormError(val errorCode: Int, val message: String)

class ConsentInformation internal constructor() {
    object ConsentStatus {
        const val UNKNOWN = 0
        const val NOT_REQUIRED = 1
        const val REQUIRED = 2
        const val OBTAINED = 3
    }

    fun interface OnConsentInfoUpdateSuccessListener {
        fun onConsentInfoUpdateSuccess()
    }

    fun interface OnConsentInfoUpdateFailureListener {
        fun onConsentInfoUpdateFailure(error: FormError)
    }

    /**
     * The status lives only in this object for the life of the process, unlike the real SDK, which
     * stores it on the device across app starts.
     */
    var consentStatus = ConsentStatus.UNKNOWN
        internal set
    val isConsentFormAvailable: Boolean
        get() = consentStatus == ConsentStatus.REQUIRED || consentStatus == ConsentStatus.OBTAINED

    fun requestConsentInfoUpdate(
        activity: Activity,
        params: ConsentRequestParameters,
        successListener: OnConsentInfoUpdateSuccessListener,
        failureListener: OnConsentInfoUpdateFailureListener
    ) {
        UserMessagingPlatform.post {
            if (!UserMessagingPlatform.isOnline(activity)) {
                failureListener.onConsentInfoUpdateFailure(FormError(2, "No network connection."))
                return@post
            }
            val inEEA = params.debugSettings?.debugGeography == ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA
            consentStatus = when {
                !inEEA -> ConsentStatus.NOT_REQUIRED
                consentStatus == ConsentStatus.OBTAINED -> ConsentStatus.OBTAINED
                else -> ConsentStatus.REQUIRED
            }
            successListener.onConsentInfoUpdateSuccess()
        }
    }

    fun reset() {
        consentStatus = ConsentStatus.UNKNOWN
    }
}

class ConsentForm internal constructor(private val consentInformation: ConsentInformation) {
    fun interface OnConsentFormDismissedListener {
        fun onConsentFormDismissed(error: FormError?)
    }

    fun show(activity: Activity, listener: OnConsentFormDismissedListener) {
        UserMessagingPlatform.post {
            if (activity.isFinishing) {
                listener.onConsentFormDismissed(FormError(1, "The activity is finishing."))
            } else {
                consentInformation.consentStatus = ConsentInformation.ConsentStatus.OBTAINED
                listener.onConsentFormDismissed(null)
            }
        }
    }
}

object UserMessagingPlatform {
    fun interface OnConsentFormLoadSuccessListener {
        fun onConsentFormLoadSuccess(consentForm: ConsentForm?)
    }

    fun interface OnConsentFormLoadFailureListener {
        fun onConsentFormLoadFailure(error: FormError)
    }

    private val consentInformation = ConsentInformation()
    private val handler = Handler(Looper.getMainLooper())

    internal fun post(task: () -> Unit) {
        handler.post(task)
    }

    @Suppress("DEPRECATION")
    internal fun isOnline(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return cm.activeNetworkInfo?.isConnected == true
    }

    fun getConsentInformation(context: Context) = consentInformation

    fun loadConsentForm(
        context: Context,
        successListener: OnConsentFormLoadSuccessListener,
        failureListener: OnConsentFormLoadFailureListener
    ) {
        post {
            when {
                !isOnline(context) -> failureListener.onConsentFormLoadFailure(FormError(2, "No network connection."))
                !consentInformation.isConsentFormAvailable -> failureListener.onConsentFormLoadFailure(FormError(3, "No form is available."))
                else -> successListener.onConsentFormLoadSuccess(ConsentForm(consentInformation))
            }
        }
    }
}
