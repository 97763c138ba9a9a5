package permissions;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * The media-read permission step in front of the screens that list the device's audio and video.
 */
public class PermissionUtils {

    /**
     * Request code of the permission request made by runWithPermission.
     */
    private static final int REQUEST_MEDIA_PERMISSIONS = 5021;

    /**
     * Outcome of a permission request made by runWithPermission.
     */
    public interface PermissionCallback {
        void onGranted();

        void onDenied();

        void onRationale();

        void onOther(PermissionItem item);
    }

    /**
     * One permission and whether it was granted.
     */
    public static final class PermissionItem {
        public final String permission;
        public final boolean granted;

        public PermissionItem(String permission, boolean granted) {
            this.permission = permission;
            this.granted = granted;
        }
    }

    /**
     * Runs before setContentView, so it only sets the activity's title.
     */
    public static void setupToolbar(Activity activity, String title) {
        activity.setTitle(title);
    }

    /**
     * Runs the action now when the media-read permissions are held; otherwise asks for them, and
     * the activity's onRequestPermissionsResult passes the answer to handlePermissionResult.
     */
    public static void runWithPermission(Activity activity, Runnable action) {
        String[] permissions = mediaPermissions();
        boolean granted = true;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                break;
            }
        }
        if (granted) {
            action.run();
        } else {
            ActivityCompat.requestPermissions(activity, permissions, REQUEST_MEDIA_PERMISSIONS);
        }
    }

    /**
     * Answers only results of runWithPermission's request: onGranted when every permission was
     * granted, onDenied otherwise (also when the request was cancelled).
     */
    public static void handlePermissionResult(Activity activity, int requestCode, String[] permissions,
                                              int[] grantResults, PermissionCallback callback) {
        if (requestCode != REQUEST_MEDIA_PERMISSIONS) {
            return;
        }
        boolean granted = grantResults != null && grantResults.length > 0;
        if (granted) {
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }
        }
        if (granted) {
            callback.onGranted();
        } else {
            callback.onDenied();
        }
    }

    private static String[] mediaPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return new String[]{Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO};
        }
        return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
    }
}
