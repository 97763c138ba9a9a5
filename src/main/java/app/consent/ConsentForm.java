package app.consent;

import android.app.Activity;

import androidx.annotation.RecentlyNonNull;
import androidx.annotation.RecentlyNullable;

/**
 * A loaded consent form; show() reports its dismissal to the listener.
 */
public interface ConsentForm {

    void show(@RecentlyNonNull Activity activity, @RecentlyNonNull CompletionListener listener);

    interface CompletionListener {
        /**
         * A null error means the form completed without an error.
         */
        void onComplete(@RecentlyNullable FormError error);
    }
}
