/*
 * Runs the UMP consent flow as three chained asynchronous steps: requestConsent refreshes consent
 * information, loadForm fetches the consent form, and presentForm shows it when needed. Each step
 * either moves on to the next from its success listener or ends by passing a single Result to the
 * optional handler, so every path reports exactly one outcome. Optional debug settings from the
 * debug property apply to each request and can wipe stored consent first.
 */
package com.melrelix.playwiresdk

import android.app.Activity
import com.google.android.ump.ConsentForm
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform

class PWUMPManager {
    /**
     * Read at the start of each requestConsent call, so it must be assigned beforehand to take
     * effect.
     */
    var debug: PWUMPDebug? = null

    enum class Result {
        RequestError,
        FormNotAvailable,
        FormNotLoaded,
        /**
         * Reported for any consent status other than REQUIRED, including consent that was already
         * obtained.
         */
        ConsentNotRequired,
        ConsentNotAquired,
        ConsentAquired
    }
    fun requestConsent(activity: Activity, handler: ((Result) -> Unit)?) {
        val builder = ConsentRequestParameters.Builder()
        debug?.let { builder.setConsentDebugSettings(it.debugSettings) }
        // Every request marks the user as not under the age of consent.
        val params = builder.setTagForUnderAgeOfConsent(false).build()
        val consentInformation = UserMessagingPlatform.getConsentInformation(activity)
        // The reset runs before the update so the refreshed information starts from cleared stored
        // consent.
        if (debug?.reset == true) {
            consentInformation.reset()
        }
        consentInformation.requestConsentInfoUpdate(
            activity,
            params,
            object : ConsentInformation.OnConsentInfoUpdateSuccessListener {
                override fun onConsentInfoUpdateSuccess() {
                    // A form can be unavailable even after a successful update; the flow then ends
                    // without showing anything.
                    if (consentInformation.isConsentFormAvailable) {
                        loadForm(consentInformation, activity, handler)
                    } else {
                        handler?.let { it(Result.FormNotAvailable) }
                    }
                }
            },
            ConsentInformation.OnConsentInfoUpdateFailureListener { handler?.let { it(Result.RequestError) } })
    }

    private fun loadForm(consentInformation: ConsentInformation, activity: Activity, handler: ((Result) -> Unit)?) {
        UserMessagingPlatform.loadConsentForm(activity, object : UserMessagingPlatform.OnConsentFormLoadSuccessListener {
            override fun onConsentFormLoadSuccess(consentForm: ConsentForm?) {
                // The non-null assertion throws if the SDK hands a null form to this success
                // callback.
                presentForm(consentForm!!, consentInformation, activity, handler)
            }
        }, UserMessagingPlatform.OnConsentFormLoadFailureListener { handler?.let { it(Result.FormNotLoaded) } })
    }

    // Shows the form only when consent is still required; a dismissal without error enables GDPR on all mediators.
    private fun presentForm(form: ConsentForm, consentInformation: ConsentInformation, activity: Activity, handler: ((Result) -> Unit)?) {
        if (consentInformation.consentStatus == ConsentInformation.ConsentStatus.REQUIRED) {
            form.show(activity, object : ConsentForm.OnConsentFormDismissedListener {
                override fun onConsentFormDismissed(e: FormError?) {
                    // A null error means the form closed normally; any error is reported without
                    // enabling GDPR.
                    if (e == null) {
                        PlaywireSDK.enableGDPR()
                        handler?.let { it(Result.ConsentAquired) }
                    } else {
                        handler?.let { it(Result.ConsentNotAquired) }
                    }
                }
            })
        } else {
            handler?.let { it(Result.ConsentNotRequired) }
        }
    }
}
