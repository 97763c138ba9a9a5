/*
 * Assigns the chosen ringtone to every checked contact when Done is tapped. For each checked item
 * in the activity's displayedItems, it records the number, title and ringtone Uri in
 * ContactDatabase, inserting or updating by index. It then writes custom_ringtone on the contact's
 * row through the content resolver. onPostExecute reports the outcome from the activity's
 * successCount rather than from the returned value, and closes the screen when at least one row
 * was updated.
 */
package com.ralrodor.video.audio.converter.activity;

import android.content.ContentValues;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.ralrodor.video.audio.converter.R;

import tasks.TaskRunner;
import app.res.MediaInfo;
import database.ContactRingtone;

class SetRingtoneTask extends TaskRunner.BackgroundTask<Boolean> {

    /**
     * The activity supplies the items, the database, the ringtone fields and the success counter.
     */
    final ContactsActivity activity;

     SetRingtoneTask(ContactsActivity activity) {
        this.activity = activity;
    }

    @Override
    public Boolean doInBackground() {
        int i = 0;
        while (true) {
            try {
                if (i >= activity.displayedItems.size()) {
                    break;
                }
                final MediaInfo module = (MediaInfo) activity.displayedItems.get(i);
                if (module.isChecked()) {
                   int size= activity.contactDatabase.getRingtones().size();
                    if (size >= 0) {
                        // Looks up an existing record by normalized number: -1 inserts a new
                        // record, any other value updates the record at that index.
                        final int n = activity.contactDatabase.indexOf(module.getArtist());
                        if (n == -1) {
                            ContactRingtone contactRingtone= new ContactRingtone(module.getArtist(), activity.title, activity.ringtoneUriString);
                            activity.contactDatabase.insert(contactRingtone);
                        } else {
                            activity.contactDatabase.update(module.getArtist(),
                                    activity.title, activity.ringtoneUriString, n);
                        }
                        // Assign the ringtone to the contact
                        activity.contactId = module.getPath();
                        // Appends the contact id to the contacts Uri, for example
                        // ".../contacts/42" for id 42.
                        final Uri uri = Uri.withAppendedPath(activity.getContactsUri(), activity.contactId);
                        final ContentValues contentValues = new ContentValues();
                        contentValues.put("custom_ringtone", activity.ringtoneUri.toString());
                        // Counted only once the contact's row was written, so this tallies
                        // successful updates. onPostExecute uses it in place of the result.
                        if (activity.getContentResolver().update(uri, contentValues, null, null) > 0) {
                            activity.successCount = activity.successCount+1;
                        }

                    }
                }
                ++i;
            } catch (Exception ex) {
                ex.printStackTrace();
                // A failing row is not counted, and the remaining rows are still processed. The
                // result is always null.
                ++i;
            }
        }
        return null;
    }

    @Override
    public void onPostExecute(Boolean result) {
        try {
            // Touches the activity only while it is alive; otherwise setRingtoneTask is left set
            // on the dying instance.
            if (!activity.isDestroyed() && !activity.isFinishing()) {
                activity.setRingtoneTask = null;
                // With no rows updated, whether nothing was checked or every update failed, the
                // user is asked to select a contact and the screen stays open.
                if (activity.successCount > 0) {
                    Toast.makeText(activity.getApplicationContext(), activity.baseContext.getString(R.string.success_contact_ringtone), Toast.LENGTH_SHORT).show();
                    activity.finish();
                } else {
                    Toast.makeText(activity.getApplicationContext(), activity.baseContext.getString(R.string.please_select_contact), Toast.LENGTH_SHORT).show();
                }
                activity.setContactLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
