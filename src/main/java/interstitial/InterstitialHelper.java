package interstitial;

import android.app.Activity;

import com.ralrodor.video.audio.converter.application.VideoToAudioApplication;

/** Shows the common interstitial (place 1), then runs the given action on the activity's UI thread. */
public class InterstitialHelper {

    public static void show(Activity activity, Runnable onDone) {
        if (activity == null) {
            return;
        }
        VideoToAudioApplication.getInstance().getAdsManager().showInterstitial(() -> activity.runOnUiThread(onDone), 1);
    }
}
