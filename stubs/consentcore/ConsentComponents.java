// Stand-in for the consent SDK's internal component graph (what app.consent imports as consentcore.*): one per
// process, holding the consent information and the form service.
package consentcore;

import android.content.Context;

import app.consent.ConsentManager;

public final class ConsentComponents {

    private static ConsentComponents instance;

    private final Context appContext;
    private final ConsentInformation consentInformation;
    private final ConsentFormService formService;

    private ConsentComponents(Context appContext) {
        this.appContext = appContext;
        this.consentInformation = new ConsentInformation(appContext);
        this.formService = new ConsentFormService();
    }

    /** The process's components; built anew only when the application object itself changed. */
    public static synchronized ConsentComponents get(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.appContext != appContext) {
            instance = new ConsentComponents(appContext);
        }
        return instance;
    }

    public ConsentManager getConsentManager() {
        return consentInformation;
    }

    public ConsentFormService getFormService() {
        return formService;
    }
}
