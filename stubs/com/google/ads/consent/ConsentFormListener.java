// Stand-in for the ad consent SDK (GDPR form; ad services are not rebuilt here): only the members the app calls.
// It reports that no consent is required: the location is outside the EEA and no form is shown.
package com.google.ads.consent;

public abstract class ConsentFormListener {
    public void onConsentFormLoaded() {
    }

    public void onConsentFormError(String reason) {
    }

    public void onConsentFormOpened() {
    }

    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
    }
}
