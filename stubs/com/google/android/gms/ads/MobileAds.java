// Stand-in for Google Mobile Ads (com.google.android.gms.ads.MobileAds): holds the process-wide request
// configuration.
package com.google.android.gms.ads;

import androidx.annotation.NonNull;

public class MobileAds {

    private static RequestConfiguration requestConfiguration = new RequestConfiguration.Builder().build();

    private MobileAds() {
    }

    public static synchronized void setRequestConfiguration(@NonNull RequestConfiguration configuration) {
        requestConfiguration = configuration;
    }

}
