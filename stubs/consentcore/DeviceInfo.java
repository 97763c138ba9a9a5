// Stand-in for the consent SDK's device information: whether this is a test device (emulator or Robolectric) and
// the hashed device id the SDK compares with test device ids (MD5 of ANDROID_ID, upper-case hex).
package consentcore;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class DeviceInfo {

    private DeviceInfo() {
    }

    public static boolean isDebugEnvironment() {
        String fingerprint = String.valueOf(Build.FINGERPRINT);
        String model = String.valueOf(Build.MODEL);
        return fingerprint.startsWith("generic") || fingerprint.startsWith("unknown")
                || fingerprint.contains("robolectric") || "robolectric".equals(Build.DEVICE)
                || model.contains("google_sdk") || model.contains("Emulator")
                || model.contains("Android SDK built for");
    }

    public static String getDeviceId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId == null || isDebugEnvironment()) {
            androidId = "emulator";
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(androidId.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            return androidId;
        }
    }
}
