// Stand-in for Google's User Messaging Platform (com.google.android.ump, not served). The consent
// update always succeeds, answered on the main looper; this stand-in is outside the EEA, so consent
// is not required and no form is shown. The status is kept in its own preferences file, and reset()
// forgets it together with the IABTCF_* values in the default preferences.
package com.google.android.ump

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.preference.PreferenceManager

object UserMessagingPlatform {
    fun getConsentInformation(context: Context) = ConsentInformation(context.applicationContext)

    /** The form is needed only while consent is required, which never happens here. */
    fun loadAndShowConsentFormIfRequired(activity: Activity, listener: ConsentForm.OnConsentFormDismissedListener) =
        listener.onConsentFormDismissed(null)
}

class ConsentInformation internal constructor(private val context: Context) {
    private val prefs get() = context.getSharedPreferences("ump_stand_in", Context.MODE_PRIVATE)

    val consentStatus get() = prefs.getInt("consentStatus", ConsentStatus.UNKNOWN)

    fun canRequestAds() = consentStatus == ConsentStatus.NOT_REQUIRED

    fun requestConsentInfoUpdate(
        activity: Activity,
        params: ConsentRequestParameters,
        onSuccess: OnConsentInfoUpdateSuccessListener,
        onFailure: OnConsentInfoUpdateFailureListener
    ) {
        Handler(Looper.getMainLooper()).post {
            prefs.edit().putInt("consentStatus", ConsentStatus.NOT_REQUIRED).apply()
            onSuccess.onConsentInfoUpdateSuccess()
        }
    }

    fun reset() {
        prefs.edit().clear().apply()
        val defaults = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = defaults.edit()
        defaults.all.keys.filter { it.startsWith("IABTCF_") }.forEach { editor.remove(it) }
        editor.apply()
    }

    object ConsentStatus {
        const val UNKNOWN = 0
        const val NOT_REQUIRED = 1
    }

    fun interface OnConsentInfoUpdateSuccessListener { fun onConsentInfoUpdateSuccess() }
    fun interface OnConsentInfoUpdateFailureListener { fun onConsentInfoUpdateFailure(error: FormError) }
}

class ConsentRequestParameters private constructor(val isTagForUnderAgeOfConsent: Boolean) {
    class Builder {
        private var tag = false
        fun setTagForUnderAgeOfConsent(tag: Boolean) = apply { this.tag = tag }
        fun build() = ConsentRequestParameters(tag)
    }
}

interface ConsentForm {
    fun interface OnConsentFormDismissedListener { fun onConsentFormDismissed(error: FormError?) }
}

class FormError(val errorCode: Int, val message: String)
