// Stand-in for Google Mobile Ads (com.google.android.gms.ads.AdRequest): a request built by its Builder.
package com.google.android.gms.ads;

import androidx.annotation.NonNull;

public class AdRequest {

    protected AdRequest(@NonNull Builder builder) {
    }

    public static class Builder {

        @NonNull
        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
