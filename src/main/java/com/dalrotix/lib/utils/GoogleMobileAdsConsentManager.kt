package com.dalrotix.lib.utils

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import androidx.fragment.app.FragmentActivity
import com.google.android.ump.ConsentDebugSettings
import com.google.android.ump.ConsentForm
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform

/** A class to manage consent for Google Mobile Ads.  */
class GoogleMobileAdsConsentManager private constructor(
    context: Context,
    private val deviceHashIds: List<String>
) {

    /**
     * This mirrors a persisted flag, so the automatic privacy options form is offered at most once
     * while the preferences survive.
     */
    private var isConsentAsked: Boolean
    private val consentInformation: ConsentInformation =
        UserMessagingPlatform.getConsentInformation(context)

    /**
     * The preferences file is named after the app's package.
     */
    private var pref = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)

    companion object {
        private const val IS_CONSENT_ASKED = "isConsentAsked"

        private var instance: GoogleMobileAdsConsentManager? = null

        // Only the first call builds the instance. Its context and deviceHashIds are kept, and
        // arguments on later calls are ignored.
        fun getInstance(context: Context, deviceHashIds: List<String>): GoogleMobileAdsConsentManager {
            return instance ?: GoogleMobileAdsConsentManager(context, deviceHashIds).also {
                instance = it
            }
        }
    }

    init {
        isConsentAsked =
            pref.getBoolean(IS_CONSENT_ASKED, false)
    }


    /** Check if consent has been obtained  */
    fun canRequestAds(): Boolean {
        return consentInformation.canRequestAds()
    }


    /** Check if a privacy options entry point is required  */
    private fun isPrivacyOptionsRequired(): Boolean {
        return consentInformation.privacyOptionsRequirementStatus ==
                ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED
    }

    /** Check if a ConsentStatus is required */
    private fun isConsentStatusRequired(): Boolean {
        return consentInformation.consentStatus == ConsentInformation.ConsentStatus.REQUIRED
    }


    /** Interface definition for a callback to be invoked when consent gathering is complete.  */
    fun interface OnConsentGatheringCompleteListener {
        fun consentGatheringComplete(error: FormError?)
    }

    /** Helper method to call the UMP SDK methods to request consent information and load/show  */
    fun gatherConsent(
        activity: FragmentActivity,
        onConsentGatheringCompleteListener: OnConsentGatheringCompleteListener
    ) {

        val debugSettings = ConsentDebugSettings.Builder(activity)
            .build()

        // Create a ConsentRequestParameters objects.
        val params = ConsentRequestParameters.Builder()
            .setConsentDebugSettings(debugSettings)
            .build()

        // Requesting an update to consent information should be called on every app launch.
        consentInformation.requestConsentInfoUpdate(
            activity,
            params,
            {
                Log.d("ConsentStatus: ${consentInformation.consentStatus}")
                Log.d("PrivacyOptionsRequirement: ${consentInformation.privacyOptionsRequirementStatus}")

                // When consent is REQUIRED, the listener is reported only when the consent form
                // flow finishes.
                if (isConsentStatusRequired()) {
                    // The consent information state was updated.
                    // You are now ready to check if a form is available.

                    loadAndShowConsentFormIfRequired(
                        activity,
                        onConsentGatheringCompleteListener
                    )
                } else {
                    // The privacy options form is shown automatically only when consent is not
                    // required, privacy options are required, and the form was never offered
                    // before. The listener then fires when that form is dismissed.
                    if (!isConsentAsked && consentInformation.consentStatus == ConsentInformation.ConsentStatus.NOT_REQUIRED && isPrivacyOptionsRequired()) {
                        showPrivacyOptionsForm(activity) { formError ->
                            onConsentGatheringCompleteListener.consentGatheringComplete(
                                formError
                            )
                        }
                        // The flag is saved before the delayed form appears. If the activity dies
                        // during the delay, the form is not offered again on later launches.
                        isConsentAsked = true
                        // Get an instance of the SharedPreferences editor
                        val editor: SharedPreferences.Editor = pref.edit()
                        editor.putBoolean(IS_CONSENT_ASKED, true)
                        // Commit the changes to SharedPreferences
                        editor.apply()
                    } else {
                        // Every other state, such as OBTAINED or an already offered form,
                        // completes with no error.
                        onConsentGatheringCompleteListener.consentGatheringComplete(null)
                    }
                }

            },
            { requestConsentError: FormError ->
                onConsentGatheringCompleteListener.consentGatheringComplete(requestConsentError)
            }
        )
    }

    /** Helper method to call the UMP SDK method to load and show a consent form if required  */
    private fun loadAndShowConsentFormIfRequired(
        activity: Activity,
        onConsentGatheringCompleteListener: OnConsentGatheringCompleteListener
    ) {
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(
            activity
        ) { formError: FormError? ->
            // Consent gathering process is complete.
            onConsentGatheringCompleteListener.consentGatheringComplete(formError)
        }
    }

    /**
     * Helper method to call the UMP SDK to show the privacy options form after a short delay,
     * if the activity is still alive.
     */
    private fun showPrivacyOptionsForm(
        activity: FragmentActivity,
        onConsentFormDismissedListener: ConsentForm.OnConsentFormDismissedListener
    ) {

        // The form is shown after a 1000 ms delay. If the activity is finishing or destroyed by
        // then, nothing is shown and the dismissal listener never runs.
        Handler().postDelayed({
            if (!activity.isFinishing && !activity.isDestroyed) {
                UserMessagingPlatform.showPrivacyOptionsForm(
                    activity,
                    onConsentFormDismissedListener
                )
            }
        }, 1000)


    }
}
