/*
 * Sets the gallery layout, hands VideoGallery this activity and its video_layout view, and calls
 * onDetach on it when the activity is destroyed.
 */
package com.ralrodor.video.audio.converter.custom_galry_multiple;

import android.os.Bundle;

import com.ralrodor.video.audio.converter.R;
import com.ralrodor.video.audio.converter.activity.BaseActivity;

import app.gallery.VideoGallery;

/**
 * Video picker screen: hosts the VideoGallery album list and video grid.
 */
public class GalleryActivity extends BaseActivity {
    private VideoGallery videoGallery;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        videoGallery = new VideoGallery(this, findViewById(R.id.video_layout));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Skipped when onCreate never got as far as creating the gallery.
        if (videoGallery != null) {
            videoGallery.onDetach();
        }
    }
}
