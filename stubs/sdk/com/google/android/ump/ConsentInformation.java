// Stand-in for the UMP SDK's ConsentInformation: every update finds that no consent is required.
package com.google.android.ump;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public final class ConsentInformation {

    public interface ConsentStatus {
        int UNKNOWN = 0;
        int NOT_REQUIRED = 1;
        int REQUIRED = 2;
        int OBTAINED = 3;
    }

    public interface PrivacyOptionsRequirementStatus {
        int UNKNOWN = 0;
        int NOT_REQUIRED = 1;
        int REQUIRED = 2;
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }

    /**
     * Both stay UNKNOWN until the first update's message runs.
     */
    private int consentStatus = ConsentStatus.UNKNOWN;
    private int privacyOptionsRequirementStatus = PrivacyOptionsRequirementStatus.UNKNOWN;

    ConsentInformation() {
    }

    /** Succeeds on the main looper with consent and privacy options both not required. */
    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
            OnConsentInfoUpdateSuccessListener onSuccess, OnConsentInfoUpdateFailureListener onFailure) {
        // Ignores the parameters and never calls onFailure, unlike the UMP SDK, which asks a
        // server and can fail.
        new Handler(Looper.getMainLooper()).post(() -> {
            consentStatus = ConsentStatus.NOT_REQUIRED;
            privacyOptionsRequirementStatus = PrivacyOptionsRequirementStatus.NOT_REQUIRED;
            onSuccess.onConsentInfoUpdateSuccess();
        });
    }

    public int getConsentStatus() {
        return consentStatus;
    }

    public int getPrivacyOptionsRequirementStatus() {
        return privacyOptionsRequirementStatus;
    }

    public boolean canRequestAds() {
        return consentStatus == ConsentStatus.NOT_REQUIRED || consentStatus == ConsentStatus.OBTAINED;
    }
}
