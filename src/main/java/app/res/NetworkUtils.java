/*
 * Reports whether the device has an active network, using the capabilities API on Android M and
 * above and the older NetworkInfo API below it.
 */
package app.res;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

public class NetworkUtils {

    public static Boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // On M and above the answer depends on the transport type, not on whether the network is
        // validated.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network network = connectivityManager.getActiveNetwork();
            if (network == null) {
                return false;
            }
            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
            // Returns true if the active network has any one of Wi-Fi, cellular or Ethernet
            // transport. A network that has only another transport, such as Bluetooth or VPN,
            // gives false.
            return capabilities != null && (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
        } else {
            // 对于旧版本，使用旧的方式检查网络
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // A missing active network counts as unavailable, as it does in the newer branch.
            return networkInfo != null && networkInfo.isConnected();
        }
    }
}
