/*
 * Lazily created process-wide singleton that resolves color resources against the application
 * context captured on the first getInstance call.
 */
package app.res;

import android.content.Context;

import androidx.core.content.ContextCompat;

public class ResourceHelper {
    private static Context appContext; // 应用程序上下文
    public static ResourceHelper instance;
    /**
     * Double-checked locking: the second null test inside the lock stops two threads from both
     * creating the instance. Contexts passed on later calls are ignored.
     */
    public static ResourceHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (ResourceHelper.class) {
                if (instance == null) {
                    instance = new ResourceHelper();
                    // The application context is stored rather than the caller's context, so no
                    // Activity is held by this static field.
                    appContext = context.getApplicationContext();
                }
            }
        }
        return instance;
    }

    public int getColor(int colorId) {
        return ContextCompat.getColor(appContext, colorId);
    }
}
