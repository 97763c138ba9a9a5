/*
 * Contract for consent state: whether ads may be requested, and an asynchronous update from a
 * ConsentRequest that reports through a success listener or an error listener.
 */
package app.consent;

import android.app.Activity;

import androidx.annotation.RecentlyNonNull;

public interface ConsentManager {
    public enum ConsentStatus {
        @RecentlyNonNull UNKNOWN,
        @RecentlyNonNull NOT_REQUIRED,
        @RecentlyNonNull REQUIRED;

    }
    
    public interface UpdateErrorListener {
        void onError(
                @RecentlyNonNull FormError error);
    }

    
    public interface UpdateSuccessListener {
        void onSuccess();
    }

    
    /**
     * ConsentFormLoader skips loading the form when this returns true.
     */
    boolean canRequestAds();

    
    void requestUpdate(@RecentlyNonNull Activity activity, @RecentlyNonNull ConsentRequest request,
                       @RecentlyNonNull UpdateSuccessListener successListener,
                       @RecentlyNonNull UpdateErrorListener errorListener);
}
