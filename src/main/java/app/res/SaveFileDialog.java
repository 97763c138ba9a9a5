/*
 * Shows a bottom sheet where the user types a file name, checks it, and on success hands it back
 * through the supplied Message, while showing a native ad in the sheet. The constructor inflates
 * the layout into a second BottomSheetDialog, shows it at once, and wires the input, save and
 * cancel handlers. The fileName, fileExists and invalidNameFound fields carry state between the
 * text listeners and the save handler. The ad is either the application's cached common native ad,
 * if it is still recent, or a newly requested one.
 */
package app.res;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.ralrodor.video.audio.converter.R;
import com.ralrodor.video.audio.converter.application.VideoToAudioApplication;

import java.io.File;
import java.util.ArrayList;

import ads.NativeAdHolder;

public class SaveFileDialog extends BottomSheetDialog {
    /**
     * Reply sent to its target with the chosen name once saving passes every check.
     */
    private Message message;
    private EditText filenameInput;
    private String fileName;
    private ArrayList<Character> invalidChars;
    /**
     * Both flags are set to true only by the save handler and cleared by any edit or touch of the
     * input, so a corrected name is checked afresh.
     */
    private boolean fileExists;
    private boolean invalidNameFound;
    /**
     * The sheet the user actually sees and interacts with; it is dismissed together with this
     * dialog.
     */
    private BottomSheetDialog dialog;
    private NativeAdHolder adHolder;
    /**
     * Used for toasts, preferences and the Activity checks on ad arrival; set to null on dismiss
     * and cancel.
     */
    private Context context;
    private FrameLayout adPlaceholder;
    private NativeAdView nativeAdView;
    private View adView;
    private NativeAd nativeAd;

    /**
     * context hosts the sheet and toasts, c supplies the message strings, initialName pre-fills
     * the input, and message receives the result.
     */
    public SaveFileDialog(Context context, Context c, String initialName, Message message) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Any exception during setup is only printed, which can leave the sheet partly wired.
        try {

            this.context = context;
            dialog = new BottomSheetDialog(context);
            View view = LayoutInflater.from(context).inflate(R.layout.file_save, null);
            dialog.setContentView(view);
            View parent = (View) view.getParent();
            // Makes the sheet's container respect system window insets.
            parent.setFitsSystemWindows(true);
            BottomSheetBehavior behavior = BottomSheetBehavior.from(parent);
            view.measure(0, 0);
            // Opens the sheet fully expanded rather than at its peek height.
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            dialog.show();
            filenameInput = view.findViewById(R.id.filename);
            filenameInput.setText(initialName);
            invalidChars = new ArrayList<>();
            invalidChars.add('*');
            invalidChars.add('/');
            invalidChars.add('|');
            invalidChars.add('<');
            invalidChars.add('>');
            invalidChars.add('?');
            invalidChars.add(':');
            invalidChars.add('"');
            invalidChars.add('\\');

            // Clearing the field and appending the same text leaves the cursor after the initial
            // name, ready for editing.
            String s = filenameInput.getText().toString();
            filenameInput.setText("");
            filenameInput.append(s);
            // Seeds fileName so that saving without any edit checks the initial name.
            this.fileName=filenameInput.getText().toString();
            filenameInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int s, int i1, int i2) {

                    // Mirrors every edit into fileName and resets both flags.
                    fileName=  charSequence.toString();
                    fileExists=false;
                    invalidNameFound=false;

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    fileName=  editable.toString();
                    fileExists=false;
                    invalidNameFound=false;


                }
            });
            // Returning false lets the touch reach the EditText as usual; the listener only resets
            // the flags.
            filenameInput.setOnTouchListener((view1, motionEvent) -> {
                fileExists = false;
                invalidNameFound = false;
                return false;
            });
            this.message = message;
            view.findViewById(R.id.save).setOnClickListener((view1 -> {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < invalidChars.size(); i++) {
                    sb.append(invalidChars.get(i));
                }
                // Stops at the first forbidden character, so a name such as "a/b?c" produces a
                // single toast.
                for (int i = 0; i < fileName.length(); i++) {
                    if (invalidChars.contains(fileName.charAt(i))) {
                        Toast.makeText(context, sb + c.getString(R.string.these_characters_not_allowed), Toast.LENGTH_SHORT).show();
                        invalidNameFound = true;
                        break;
                    }
                }
                if (!invalidNameFound) {
                    // Target folder is the public Music directory plus "/audio/" plus the
                    // localized folder name. Only this folder is searched for name clashes.
                    String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC) + "/" + "audio" + "/" + filenameInput.getContext().getString(R.string.audio_edit_folder_name);
                    Log.d("Files", "Path: " + path);
                    File directory = new File(path);
                    // listFiles returns null if the folder does not exist, and then any name
                    // passes the clash check.
                    File[] files = directory.listFiles();
                    if (files != null) {
                        if (files.length > 0) {
                            for (File file : files) {
                                // Compares the name without extension, ignoring case: "Song"
                                // conflicts with "song.mp3" (and with "song", which has none).
                                String s1 = file.getName().lastIndexOf(".") > 0 ? file.getName().substring(0, file.getName().lastIndexOf(".")) : file.getName();
                                if (this.fileName.equalsIgnoreCase(s1)) {
                                    fileExists = true;
                                    break;
                                }
                            }
                        }
                    }
                    if (fileExists) {
                        Toast.makeText(context, c.getString(R.string.this_file_name_already_exists), Toast.LENGTH_LONG).show();
                    } else {
                        // Requires more than two characters: "ab" shows the length toast and "abc"
                        // is accepted.
                        if (fileName.length() > 2) {
                            // The Editable from the input is sent as obj, not a String copy of it.
                            message.obj = filenameInput.getText();
                            message.sendToTarget();
                            dialog.dismiss();
                            // Both dialogs are closed; dismissing this one triggers the dismiss
                            // listener below.
                            this.dismiss();
                        } else {
                            Toast.makeText(getContext(), c.getString(R.string.title_length_must_be_atleast_two), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }));
            adPlaceholder = view.findViewById(R.id.popup_adplaceholder);
            view.findViewById(R.id.cancel).setOnClickListener((view1 -> {
                try {
                    dialog.dismiss();
                    this.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }));
            // After dismissal the stored context is dropped and the application is asked to load a
            // fresh common native ad.
            setOnDismissListener((dialogInterface -> {
                try {
                    this.context = null;
                    VideoToAudioApplication.getInstance().getAdsManager().loadCommonNativeAd();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }));
            // The application's ads manager may already hold a shared native ad; nativeAd stays
            // null when it does not.
            adHolder = VideoToAudioApplication.getInstance().getAdsManager().getCommonNativeAd();
            if (adHolder != null) {
                nativeAd = adHolder.getNativeAd();
            }
            if (nativeAd != null) {
                // A cached ad is reused only if isRecentAdsCall accepts 4.0 and the stored time (0
                // when the key is absent). Otherwise it is cleared and a new one requested.
                SharedPreferences sharedPref = context.getSharedPreferences("appOpenAd", Context.MODE_PRIVATE);
                long adCommonTime = sharedPref.getLong("adCommonTime", 0);
                if (VideoToAudioApplication.getInstance().getAdsManager().isRecentAdsCall(4.0, adCommonTime)) {
                    adView = getLayoutInflater().inflate(R.layout.ad_unified, null);
                    nativeAdView = adView.findViewById(R.id.ad);
                    // The cached ad is placed into a newly inflated ad_unified layout in the
                    // sheet's placeholder.
                    showNativeAd(adView, adPlaceholder);
                } else {
                    nativeAd = null;
                    // The stale shared ad is released before a replacement is requested.
                    VideoToAudioApplication.getInstance().getAdsManager().releaseCommonNativeAd();
                    loadNativeAd();
                }
            } else {
                loadNativeAd();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests a new native ad only when NetworkUtils reports a connection; otherwise the ad
     * placeholder is hidden.
     */
    private void loadNativeAd() {
        if (NetworkUtils.isNetworkAvailable(filenameInput.getContext().getApplicationContext())) {
            VideoToAudioApplication.getInstance().getAdsManager().loadNativeAd(filenameInput.getContext().getApplicationContext().getString(R.string.unified_native_ad), (nativeAd) -> {
                onNativeAdLoaded(nativeAd);
            });
        } else {
            adPlaceholder.setVisibility(View.GONE);
        }
    }

    /**
     * Fills nativeAdView from the nativeAd field, so both must be set before the call. The
     * placeholder's old children are replaced by the new ad view.
     */
    private void showNativeAd(View adView, FrameLayout frameLayout) {
        try {
            VideoToAudioApplication.getInstance().getAdsManager().populateNativeAdView(nativeAd, nativeAdView, false);
            frameLayout.removeAllViews();
            frameLayout.addView(adView);
            frameLayout.invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The cast requires context to be an Activity. If that Activity is finishing, destroyed or
     * changing configuration, the new ad is destroyed instead of being shown.
     */
    private void onNativeAdLoaded(NativeAd ad) {
        try {
            if (((Activity) context).isDestroyed() || ((Activity) context).isFinishing() || ((Activity) context).isChangingConfigurations()) {
                ad.destroy();
                return;
            }
            nativeAd = ad;
            adView = getLayoutInflater().inflate(R.layout.ad_unified, null);
            nativeAdView = adView.findViewById(R.id.ad);
            showNativeAd(adView, adPlaceholder);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public void cancel() {
        super.cancel();
        context = null;
    }

    /**
     * Only nativeAdView is destroyed here; the holder and ad references are just set to null.
     */
    public void destroyAds() {
        try {
            if (adHolder != null) {
                adHolder = null;
            }
            if (nativeAd != null) {
                nativeAd = null;
            }
            if (nativeAdView != null) {
                nativeAdView.destroy();
                nativeAdView = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
