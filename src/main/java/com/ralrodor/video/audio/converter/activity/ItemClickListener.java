/*
 * Handles taps on settings rows and language changes coming from the language adapter, calling
 * into the host activity. Taps are dispatched by row position: positions 1 and 5 open the store
 * page, 2 starts the feedback email and 3 shares the app. Any other position, including the
 * language and version rows, does nothing here. A language change swaps the activity's base
 * context and refreshes the visible texts.
 */
package com.ralrodor.video.audio.converter.activity;

import android.content.Context;

import app.media.adapters.LanguageAdapter;

import com.ralrodor.video.audio.converter.R;

class ItemClickListener implements LanguageAdapter.LanguageListener {

    final AdLoader adLoader;

    ItemClickListener(AdLoader adLoader) {
        this.adLoader = adLoader;
    }

    @Override
    public void onItemClick(int pos) {
        // Positions are indices into the rows added in SettingsActivity.buildSettingsItems, so
        // reordering those rows changes what each tap does.
        switch (pos) {
            case 1:
            case 5:
                try {
                    adLoader.host.openAppStore();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 2:
                try {
                    adLoader.host.sendFeedbackEmail();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 3:
                try {
                    adLoader.host.shareApp();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    public void onLanguageChanged(Context context) {
        try {
            // Replacing baseContext makes later getString calls, such as toasts and the loading
            // text, use the new language.
            adLoader.host.baseContext = context;
            adLoader.host.setBaseContext(context);
            adLoader.host.loadingAdText.setText(context.getString(R.string.loading_ad));
            adLoader.host.titleText.setText(context.getString(R.string.settings));
            // Recording the adapter's language lets the back handlers compare it with
            // originalValue and return RESULT_OK. If an earlier line throws, this step is skipped
            // and no change is reported.
            adLoader.host.selectedValue = adLoader.host.adapter.getLanguage();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
