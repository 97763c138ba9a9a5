/*
 * Lets the user pick phone contacts and gives each checked one the ringtone whose Uri and title
 * arrive in the launching intent. onCreate starts a one-item RxJava chain that reads saved
 * ringtone records from ContactDatabase and the phone-number rows from the contacts provider on
 * the IO scheduler, filling allItems and displayedItems. On completion, the main thread builds
 * ContactAdapter over displayedItems. The search box rebuilds displayedItems from allItems, and
 * the row and checkbox clicks flip each MediaInfo's checked flag. MediaInfo fields are reused:
 * title holds the contact name, artist the normalized number, path the contact id, and album and
 * duration the saved ringtone Uri and title; SetRingtoneTask reads these fields along with title,
 * ringtoneUri and contactDatabase.
 */
package com.ralrodor.video.audio.converter.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrodor.video.audio.converter.R;
import com.ralrodor.video.audio.converter.layoutmanager.LinearLayoutManagerWrapper;

import app.res.MediaInfo;
import tasks.TaskRunner;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import database.ContactDatabase;
import database.ContactRingtone;
import keyboard.KeyboardVisibility;
import io.reactivex.rxjava3.observers.DisposableObserver;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class ContactsActivity extends BaseActivity {

    /**
     * Rows the list currently shows. filter rebuilds it in place from allItems, and
     * SetRingtoneTask walks it, so only checked items visible under the current search are
     * assigned.
     */
    final ArrayList<Object> displayedItems = new ArrayList<>();

    /**
     * Every loaded contact row in query order, never filtered; its objects are shared with
     * displayedItems, so checked flags survive a search.
     */
    private final ArrayList<MediaInfo> allItems = new ArrayList<>();
    /**
     * Parsed from the "contactEdit" extra; written as the contact's custom_ringtone.
     */
    Uri ringtoneUri;
    String title;
    ContactDatabase contactDatabase;
    /**
     * String form of ringtoneUri, stored in ContactDatabase next to the number.
     */
    String ringtoneUriString;
    RelativeLayout setContactLayout;
    /**
     * Non-null while a task is pending; onDoneClicked starts a new one only when it is null, and
     * onPostExecute resets it.
     */
    TaskRunner.BackgroundTask<Boolean> setRingtoneTask;
    String contactId;
    public MediaPlayer mediaPlayer = null;
    /**
     * Adapter position of the row being played, -1 for none; row clicks refresh that row and reset
     * it.
     */
    public int playingPosition = -1;
    /**
     * Number of contact rows the provider reported as updated by SetRingtoneTask.
     */
    int successCount = 0;
    public ArrayList<Integer> selectedIds;
    /**
     * Toggle state for select-all: equal to displayedItems.size() means the next click checks
     * everything, 0 means the next click clears everything.
     */
    private int selectedCount;
    private CompositeDisposable disposables;
    private CheckBox selectAllCheckBox;
    private EditText searchEditText;
    private RecyclerView recyclerView;
    private ContactAdapter adapter;
    private WeakReference<ContactsActivity> activityRef;
    private RelativeLayout loadingLayout;
    /**
     * Saved ringtone Uri per normalized phone number, rebuilt by readRingtoneData.
     */
    private HashMap<String, String> ringtoneUris;
    /**
     * Saved ringtone title per normalized phone number.
     */
    private HashMap<String, String> ringtoneTitles;
    private RelativeLayout noContactLayout;
    /**
     * Normalized numbers already turned into rows during the current load.
     */
    private final ArrayList<String> addedNumbers = new ArrayList<>();
    private InputMethodManager inputMethodManager;

    public ContactsActivity() {
        disposables = new CompositeDisposable();
    }

    /**
     * Since useContactsUri returns true, this yields the contacts-table Uri, whose row ids are the
     * CONTACT_ID values stored in each item's path.
     */
    final Uri getContactsUri() {
        if (useContactsUri()) {
            return Uri.parse("content://com.android.contacts/contacts");
        } else {
            return ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        }

    }

    private boolean useContactsUri() {
        return true;
    }


    /**
     * Queries one row per phone number, sorted by display name, so a contact with two different
     * numbers yields two items. A SecurityException, for example without contacts permission,
     * leaves the cursor null and adds nothing. A failing row is printed and skipped while the rest
     * continue.
     */
    private void loadContacts() {
        try {
            addedNumbers.clear();
            String[] projection = new String[]{Phone.DISPLAY_NAME, Phone.NUMBER, Phone.PHOTO_URI, Phone.CONTACT_ID};
            Cursor cursor = null;
            try {
                cursor = getContentResolver().query(Phone.CONTENT_URI, projection, null, null, "display_name ASC");
            } catch (SecurityException ignored) {
            }
            if (cursor != null) {
                int nameColumn = cursor.getColumnIndex(Phone.DISPLAY_NAME);
                while (cursor.moveToNext()) {
                    try {

                        String name = cursor.getString(nameColumn);
                        // Index 3 is CONTACT_ID, by the order of the projection above.
                        long id = cursor.getLong(3);
                        String phone_number = cursor.getString(cursor.getColumnIndexOrThrow(Phone.NUMBER));

                        // The contact id is kept as text so it can be appended to the contacts
                        // Uri.
                        String path = String.valueOf(id);
                        // Spaces and hyphens are removed, so "555 123-4567" becomes "5551234567";
                        // the saved-ringtone maps are keyed the same way, since SetRingtoneTask
                        // stores this artist value.
                        phone_number = phone_number.replaceAll(" ", "");
                        phone_number = phone_number.replaceAll("-", "");
                        boolean isNumberPresent = false;

                        // Skip numbers that are already listed
                        for (String string : addedNumbers) {
                            // Only the same number is skipped, so "1234" after "5551234" is
                            // still listed.
                            if (string.equals(phone_number)) {
                                isNumberPresent = true;
                                break;
                            }
                        }

                        if (!isNumberPresent) {
                            addedNumbers.add(phone_number);
                            final String album = ringtoneUris.get(phone_number);
                            final String duration = ringtoneTitles.get(phone_number);
                            final MediaInfo mediaInfo = new MediaInfo();
                            mediaInfo.setTitle(name);

                            // The saved ringtone is shown only when both the Uri and the title
                            // exist for the number.
                            if (album != null & duration != null) {
                                mediaInfo.setAlbum(album);
                                mediaInfo.setDuration(duration);
                            }

                            mediaInfo.setPath(path);
                            mediaInfo.setArtist(phone_number);
                            mediaInfo.setChecked(false);
                            displayedItems.add(mediaInfo);
                            allItems.add(mediaInfo);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Emits a single empty string, so the map step runs exactly once.
     */
    private Observable<String> createSource() {
        return Observable.just("");
    }

    private void onBackClicked(View v) {
        finish();
    }

    /**
     * Runs on the IO thread. readRingtoneData must come first because loadContacts looks numbers
     * up in its maps. Errors are printed and the input is returned unchanged, so the stream still
     * completes.
     */
    private String loadContactsInBackground(String input) throws Exception {
        try {
            readRingtoneData();
            loadContacts();
            selectedCount = displayedItems.size();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return input;
    }



    /**
     * The checkbox's own click state is overridden by selectedCount. After loading 5 contacts,
     * selectedCount is 5, so the first click checks all and sets it to 0; the next click sees 0 !=
     * 5 and clears all, setting it back to 5. Single-row toggles do not change selectedCount.
     */
    private void onSelectAllClicked(View v){
        try {
            if (selectedCount == displayedItems.size()) {
                selectAllCheckBox.setChecked(true);
            } else {
                selectAllCheckBox.setChecked(false);
            }

            if (selectAllCheckBox.isChecked()) {
                for (int i = 0; i < displayedItems.size(); i++) {
                    MediaInfo module = (MediaInfo) displayedItems.get(i);
                    if (!module.isChecked()) {
                        module.setChecked(true);
                        selectAllCheckBox.setChecked(true);
                        adapter.notifyItemChanged(i);
                    }
                }
                selectAllCheckBox.setChecked(true);
                selectedCount = 0;
            } else {
                for (int i = 0; i < displayedItems.size(); i++) {
                    MediaInfo module = (MediaInfo) displayedItems.get(i);
                    if (module.isChecked()) {
                        module.setChecked(false);
                        selectAllCheckBox.setChecked(false);
                        adapter.notifyItemChanged(i);
                    }
                }
                selectAllCheckBox.setChecked(false);
                selectedCount = displayedItems.size();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The null check stops repeated taps from starting a second task while one is pending.
     */
    private void onDoneClicked(View v){
        if (setRingtoneTask == null) {
            setRingtoneTask = new SetRingtoneTask(this);
            TaskRunner.execute(setRingtoneTask);
        }
    }
    private void onSearchClicked(View v){
        try {
            if (!searchEditText.hasFocus()) {
                searchEditText.setFocusableInTouchMode(true);
                searchEditText.requestFocus();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Tapping the field restores its focusability, which onKeyboardVisibility or an emptied query
     * removed.
     */
    private void onSearchEditClicked(View v){
        try {
            if (!searchEditText.hasFocus()) {
                searchEditText.setFocusableInTouchMode(true);
                searchEditText.requestFocus();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Shows the soft keyboard when the search field gains focus and hides it when it loses focus.
     */
    private void onSearchFocusChanged(View v, boolean hasFocus){
        try {
            if (hasFocus) {
                inputMethodManager.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);
            } else {
                inputMethodManager.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * When the keyboard closes, the search field becomes non-focusable, so the next tap goes
     * through onSearchClicked or onSearchEditClicked and shows the keyboard again.
     */
    private void onKeyboardVisibility(boolean isVisible){
        if (!isVisible) {
            if (searchEditText != null) {
                searchEditText.setFocusable(false);
            }
        }
    }

    /**
     * Rebuilds both maps from the database rows. A later record for the same number overwrites an
     * earlier one. The returned list is cleared once it has been copied.
     */
    public void readRingtoneData() {
        ringtoneUris.clear();
        ringtoneTitles.clear();
        List<ContactRingtone> contactRingtoneList = contactDatabase.getRingtones();
        for (int i = 0; i < contactRingtoneList.size(); i++) {
            ContactRingtone contactRingtone = contactRingtoneList.get(i);
            ringtoneUris.put(contactRingtone.getNumber(), contactRingtone.getUri());
            ringtoneTitles.put(contactRingtone.getNumber(), contactRingtone.getTitle());
        }
        contactRingtoneList.clear();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact);
        try {
            activityRef = new WeakReference<>(this);
            recyclerView = (RecyclerView) findViewById(R.id.contacts_list);
            ImageView back = (ImageView) findViewById(R.id.back);
            noContactLayout = (RelativeLayout) findViewById(R.id.nocontact);
            ImageView done = (ImageView) findViewById(R.id.done);
            loadingLayout = (RelativeLayout) findViewById(R.id.downloadLayout);
            setContactLayout = (RelativeLayout) findViewById(R.id.set_contact_lay);
            selectAllCheckBox = (CheckBox) findViewById(R.id.selectall_checkbox);
            // The ringtone to assign comes from the intent; any failure here or below is caught by
            // the outer handler and printed.
            ringtoneUri = Uri.parse(getIntent().getStringExtra("contactEdit"));
            title = getIntent().getExtras().getString("title");
            ringtoneUriString = ringtoneUri.toString();
            back.setOnClickListener(c->onBackClicked(c));
            ringtoneUris = new HashMap<>();
            ringtoneTitles = new HashMap<>();
            contactDatabase = new ContactDatabase(getApplicationContext());
            searchEditText = (EditText) findViewById(R.id.searchEditText);
            AppCompatImageView search = (AppCompatImageView) findViewById(R.id.search);
            inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

            // Emits one empty string, loads the contacts on the IO scheduler and delivers the
            // result on the main thread. The subscription is disposed with disposables in onDestroy.
            disposables.add(createSource()
                    .map(input -> loadContactsInBackground(input))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(new DisposableObserver<String>() {

                        // Shows the loading view when the subscription starts, before the
                        // background load runs.
                        @Override
                        protected void onStart() {
                            super.onStart();
                            loadingLayout.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onNext(String c) {

                        }

                        @Override
                        public void onError(Throwable error) {

                        }

                        // The adapter is created only here, which is why the text watcher checks
                        // for a null adapter before filtering.
                        @Override
                        public void onComplete() {
                            try {
                                // Resets the select-all toggle so that the first select-all click
                                // checks every row.
                                ContactsActivity.this.selectedCount = ContactsActivity.this.displayedItems.size();
                                loadingLayout.setVisibility(View.GONE);

                                adapter = new ContactAdapter(ContactsActivity.this);
                                LinearLayoutManagerWrapper mLayoutManager = new LinearLayoutManagerWrapper(ContactsActivity.this.getApplicationContext());
                                ContactsActivity.this.recyclerView.setLayoutManager(mLayoutManager);
                                ContactsActivity.this.recyclerView.setAdapter(adapter);
                                if (ContactsActivity.this.displayedItems.size() == 0) {
                                    ContactsActivity.this.noContactLayout.setVisibility(View.VISIBLE);
                                } else {
                                    ContactsActivity.this.noContactLayout.setVisibility(View.INVISIBLE);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }));
            selectAllCheckBox.setChecked(selectAllCheckBox.isChecked());
            selectAllCheckBox.setOnClickListener(c->onSelectAllClicked(c));
            done.setOnClickListener(c->onDoneClicked(c));
            search.setOnClickListener(c->onSearchClicked(c));
            searchEditText.setOnClickListener(c->onSearchEditClicked(c));
            searchEditText.setOnFocusChangeListener((view, hasFocus)->onSearchFocusChanged(view,hasFocus));

            // The lambda runs onKeyboardVisibility whenever the keyboard is shown or hidden.
            KeyboardVisibility.setListener(activityRef.get(), isVisible->onKeyboardVisibility(isVisible));

            searchEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                    try {
                        // An emptied query makes the field non-focusable again and restores the
                        // full list through filter.
                        String text = searchEditText.getText().toString().toLowerCase(Locale.getDefault());
                        if (text.equals("")) {
                            searchEditText.setFocusable(false);
                        }
                        // Playback is stopped before filtering because the row positions are about
                        // to change.
                        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                            mediaPlayer.stop();
                        }
                        if (ContactsActivity.this.adapter != null) {
                            ContactsActivity.this.adapter.filter(text);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {
                }

                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Stops playback so the player does not outlive the screen.
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            if (activityRef != null) {
                activityRef.clear();
                activityRef = null;
            }
            // Disposing the subscription cancels a load that is still running, so onComplete
            // cannot touch the views of a destroyed activity.
            if (disposables != null) {
                disposables.clear();
                disposables.dispose();
                disposables = null;
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }


    /**
     * Reads the outer displayedItems directly, so filter and the click handlers change the same
     * list the adapter reports.
     */
    private class ContactAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        Context context;
        LayoutInflater inflater;

        ContactAdapter(Context context) {
            this.context = context;
            // Each adapter built replaces the activity's selectedIds with a new empty list.
            selectedIds = new ArrayList<>();
            inflater = LayoutInflater.from(this.context);
        }

        /**
         * An empty query restores every item. Otherwise an item stays if its number or name
         * contains the query, compared in lowercase under the default locale; for example, "ann"
         * keeps "Joanna" and "55" keeps any number containing 55.
         */
        private void filter(String charText) {
            charText = charText.toLowerCase(Locale.getDefault());
            displayedItems.clear();
            if (charText.length() == 0) {
                displayedItems.addAll(allItems);
                if (noContactLayout.getVisibility() == View.VISIBLE) {
                    noContactLayout.setVisibility(View.GONE);
                }
                ContactsActivity.this.adapter.notifyDataSetChanged();
                return;
            }
            for (MediaInfo contact : allItems) {
                if (contact.getArtist().toLowerCase(Locale.getDefault()).contains(charText) || contact.getTitle().toLowerCase(Locale.getDefault()).contains(charText)) {
                    displayedItems.add(contact);
                }
                if (displayedItems.size() == 0) {
                    noContactLayout.setVisibility(View.VISIBLE);
                } else {
                    noContactLayout.setVisibility(View.GONE);
                }
                ContactsActivity.this.adapter.notifyDataSetChanged();
            }
        }

        private void onRowClicked(ContactViewHolder holder, View v){
            try {
                // The position is read at click time rather than captured at bind time, so the
                // right item is toggled after the list has been filtered.
                final MediaInfo module = (MediaInfo) displayedItems.get(holder.getAdapterPosition());
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                // Refreshes the row that was playing before playback is marked as stopped.
                notifyItemChanged(playingPosition);
                playingPosition = -1;
                module.setChecked(!module.isChecked());
                notifyItemChanged(holder.getAdapterPosition());
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }

        }
        /**
         * Same behaviour as onRowClicked. This one is bound to the checkbox, the other to
         * the whole row.
         */
        private void onCheckBoxClicked(ContactViewHolder holder, View v){
            try {
                final MediaInfo module = (MediaInfo) displayedItems.get(holder.getAdapterPosition());
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                notifyItemChanged(playingPosition);
                playingPosition = -1;
                module.setChecked(!module.isChecked());
                notifyItemChanged(holder.getAdapterPosition());
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }

        }

        @Override
        public int getItemCount() {
            return displayedItems.size();
        }

        /**
         * Listeners are attached again on every bind and capture the holder, so recycled views act
         * on their current item.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            ContactViewHolder holder = (ContactViewHolder) viewHolder;
            MediaInfo module = (MediaInfo) displayedItems.get(position);
            holder.titleText.setText(module.getTitle());
            holder.artistText.setText(module.getArtist());
            holder.checkBox.setChecked(module.isChecked());
            holder.mainLayout.setOnClickListener(c-> onRowClicked(holder,c));
            holder.checkBox.setOnClickListener(c-> onCheckBoxClicked(holder,c));
        }

        @Override
        @SuppressLint({"InflateParams"})
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ContactViewHolder(LayoutInflater.from(getApplicationContext()).inflate(R.layout.contact_adapter, null));
        }

        /**
         * Caches the row's two texts, its checkbox and the clickable layout so binding avoids
         * repeated lookups.
         */
        class ContactViewHolder extends RecyclerView.ViewHolder {

            private final TextView artistText;
            private final TextView titleText;
            private final CheckBox checkBox;
            private final RelativeLayout mainLayout;

            ContactViewHolder(View view) {
                super(view);
                artistText = (TextView) view.findViewById(R.id.row_artist);
                titleText = (TextView) view.findViewById(R.id.row_title);
                checkBox = (CheckBox) view.findViewById(R.id.checkbox);
                mainLayout = (RelativeLayout) view.findViewById(R.id.main_lay);
            }
        }
    }
}
