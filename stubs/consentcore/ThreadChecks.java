// Stand-in for the consent SDK's thread checks: the consent calls must run on the main thread.
package consentcore;

import android.os.Looper;

public final class ThreadChecks {

    private ThreadChecks() {
    }

    public static void checkMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Must be called from the main thread.");
        }
    }
}
