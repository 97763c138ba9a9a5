package base;

import android.app.Application;

/**
 * Base of the app's Application class; the app-wide setup lives in VideoToAudioApplication.
 */
public class BaseApplication extends Application {
}
