/*
 * Entry point for the consent flow. It hands out the consent manager and, when ads cannot yet be
 * requested, loads and presents a consent form for an activity. The outcome goes to one completion
 * listener.
 */
package app.consent;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.RecentlyNonNull;

import consentcore.ConsentComponents;
import consentcore.ConsentFormService;
import consentcore.FormPresenter;
import consentcore.ThreadChecks;

public final class ConsentFormLoader {

    public interface FormErrorListener {
        void onError(
                @RecentlyNonNull FormError error);
    }

    public interface FormLoadedListener {
        void onFormLoaded(
                @RecentlyNonNull ConsentForm form);
    }


    public static void loadConsentForm(@RecentlyNonNull Activity activity, @RecentlyNonNull ConsentForm.CompletionListener listener) {
        if (ConsentComponents.get(activity).getConsentManager().canRequestAds()) {
            // Completes at once without an error
            listener.onComplete(null);
            return;
        }
        // Only this load path runs the main-thread check. The same listener gets the presenter's
        // result and also the load's completion, through listener::onComplete.
        final ConsentFormService formService = ConsentComponents.get(activity).getFormService();
        ThreadChecks.checkMainThread();
        formService.load(new FormPresenter(activity, listener), listener::onComplete);
    }

    @RecentlyNonNull
    public static ConsentManager getConsentInformation(@RecentlyNonNull Context context) {
        return ConsentComponents.get(context).getConsentManager();
    }
}
