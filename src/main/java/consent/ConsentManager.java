package consent;

import android.app.Activity;
import android.content.Context;

import app.consent.ConsentFormLoader;
import app.consent.ConsentRequest;
import app.consent.FormError;

/**
 * The app's side of the consent SDK: whether ads may be requested, and gathering consent (update
 * the consent information, then show the form if one is needed).
 */
public class ConsentManager {

    private final Context context;

    public ConsentManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public interface ConsentCallback {
        /**
         * Called exactly once per gatherConsent; a null error means consent was gathered.
         */
        void onConsentUpdated(FormError formError);
    }

    public boolean canRequestAds() {
        return ConsentFormLoader.getConsentInformation(context).canRequestAds();
    }

    /**
     * Must run on the main thread. Ends in exactly one callback: the update's error, or the
     * form's outcome.
     */
    public void gatherConsent(Activity activity, ConsentCallback callback) {
        ConsentFormLoader.getConsentInformation(activity).requestUpdate(activity,
                new ConsentRequest.ConsentRequestBuilder().build(),
                () -> ConsentFormLoader.loadConsentForm(activity, callback::onConsentUpdated),
                callback::onConsentUpdated);
    }
}
