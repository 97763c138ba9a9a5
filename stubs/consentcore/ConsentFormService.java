// Stand-in for the consent SDK's form service: consent is never required here, so no form is ever available and
// a load reports that through the error listener.
package consentcore;

import android.os.Handler;
import android.os.Looper;

import app.consent.ConsentFormLoader;
import app.consent.FormError;

public final class ConsentFormService {

    /** The SDK's code for "no form available". */
    static final int NO_FORM_AVAILABLE = 4;

    ConsentFormService() {
    }

    public void load(ConsentFormLoader.FormLoadedListener loadedListener,
                     ConsentFormLoader.FormErrorListener errorListener) {
        ThreadChecks.checkMainThread();
        FormError error = new FormError(NO_FORM_AVAILABLE, "No available form can be built.");
        new Handler(Looper.getMainLooper()).post(() -> errorListener.onError(error));
    }
}
