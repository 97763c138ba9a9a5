// Stand-in for the consent SDK's form presenter: once a form is loaded it shows it in the activity and reports
// the form's dismissal (null, or the error) to the completion listener.
package consentcore;

import android.app.Activity;

import app.consent.ConsentForm;
import app.consent.ConsentFormLoader;

public final class FormPresenter implements ConsentFormLoader.FormLoadedListener {

    private final Activity activity;
    private final ConsentForm.CompletionListener listener;

    public FormPresenter(Activity activity, ConsentForm.CompletionListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public void onFormLoaded(ConsentForm form) {
        form.show(activity, listener);
    }
}
