// Stand-in for the consent SDK's consent information (the object behind app.consent.ConsentManager). Every update
// succeeds and finds that consent is not required; the status is kept in the default preferences, as the SDK keeps
// it, so it holds across starts. Until the first update the status is UNKNOWN and ads may not be requested.
package consentcore;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import app.consent.ConsentManager;
import app.consent.ConsentRequest;

final class ConsentInformation implements ConsentManager {

    private static final String KEY_STATUS = "consentcore_consent_status";
    /** IAB TCF key: 0 means GDPR does not apply to this user. */
    private static final String KEY_GDPR_APPLIES = "IABTCF_gdprApplies";

    private final SharedPreferences preferences;

    ConsentInformation(Context appContext) {
        this.preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
    }

    ConsentStatus getConsentStatus() {
        try {
            return ConsentStatus.valueOf(preferences.getString(KEY_STATUS, ConsentStatus.UNKNOWN.name()));
        } catch (IllegalArgumentException e) {
            return ConsentStatus.UNKNOWN;
        }
    }

    @Override
    public boolean canRequestAds() {
        return getConsentStatus() == ConsentStatus.NOT_REQUIRED;
    }

    @Override
    public void requestUpdate(Activity activity, ConsentRequest request,
                              UpdateSuccessListener successListener, UpdateErrorListener errorListener) {
        ThreadChecks.checkMainThread();
        preferences.edit()
                .putString(KEY_STATUS, ConsentStatus.NOT_REQUIRED.name())
                .putInt(KEY_GDPR_APPLIES, 0)
                .apply();
        // The SDK reports the outcome later, on the main thread.
        new Handler(Looper.getMainLooper()).post(successListener::onSuccess);
    }
}
