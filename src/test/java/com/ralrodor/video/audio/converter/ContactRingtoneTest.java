/*
 * Robolectric tests that drive ContactsActivity the way the share screen starts it, with an audio
 * URI under "contactEdit" and a display title. Each test waits for the background load to attach
 * the list adapter, then forces a layout so row titles can be read from bound view holders.
 * Selections are made through the select-all box and row taps, and the Done outcome is checked in
 * three places: the latest toast, whether the activity finishes, and the stored results. Those
 * results are read back from the contacts provider's custom_ringtone column and from
 * ContactDatabase's records.
 */
package com.ralrodor.video.audio.converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.ralrodor.video.audio.converter.activity.ContactsActivity;
import database.ContactDatabase;
import database.ContactRingtone;
import host.ContactsProvider;
import host.Device;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The contact ringtone screen (issue 9): load, search, select, Done through SetRingtoneTask. */
@RunWith(RobolectricTestRunner.class)
public class ContactRingtoneTest {
    /**
     * The URI each test expects to find in the contacts' custom_ringtone column and in every
     * ContactDatabase record.
     */
    private static final String AUDIO = "content://media/external/audio/media/7";

    /** Opens the screen as ShareActivity does and waits for the background load. */
    private ContactsActivity open() throws Exception {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ContactsActivity.class);
        i.putExtra("contactEdit", AUDIO).putExtra("title", "tone.mp3");
        // setup() runs the activity through create, start and resume, but the contacts load in the
        // background, so the adapter is polled for until it is set.
        ContactsActivity a = Robolectric.buildActivity(ContactsActivity.class, i).setup().get();
        RecyclerView list = a.findViewById(R.id.contacts_list);
        assertTrue("contacts loaded", Screens.waitFor(() -> list.getAdapter() != null, 10));
        return a;
    }

    /** The names on the rows shown. */
    private static List<String> names(ContactsActivity a) {
        RecyclerView list = a.findViewById(R.id.contacts_list);
        // A RecyclerView binds no view holders until it is measured and laid out; the fixed
        // 480x800 area lets every row of these short lists be bound.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        List<String> out = new ArrayList<>();
        for (int p = 0; p < list.getAdapter().getItemCount(); p++) {
            // Every position must already have a bound holder, so this reading only works while
            // all rows fit inside the laid-out area.
            out.add(((TextView) list.findViewHolderForAdapterPosition(p).itemView.findViewById(R.id.row_title)).getText().toString());
        }
        return out;
    }

    /**
     * Reads the contact row by id. It returns "no contact" when no row exists, which keeps a
     * missing contact apart from a contact whose ringtone is unset (null).
     */
    private static String ringtoneOf(long contact) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(ContentUris.withAppendedId(
                ContactsContract.Contacts.CONTENT_URI, contact), new String[]{"custom_ringtone"}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : "no contact";
        }
    }

    /** The records the screen reads back, keyed by the bare number. */
    private static List<String> records(Context c) {
        List<String> kept = new ArrayList<>();
        // Each record is formatted as "number title uri", in the order getRingtones returns them;
        // for example, Ann's "555-1234" is expected back as "5551234 tone.mp3 " followed by the
        // audio URI.
        for (ContactRingtone r : new ContactDatabase(c).getRingtones()) kept.add(r.getNumber() + " " + r.getTitle() + " " + r.getUri());
        return kept;
    }

    /** A contacts provider that refuses to write one contact (as for a read-only account's contact). */
    public static class RefusingContacts extends ContactsProvider {
        /**
         * Id of the one contact whose update is refused; the tests set it after the contact is
         * added and before Done is pressed.
         */
        static long refused;

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            // Only an update whose URI ends in the refused id throws SecurityException; any other
            // update goes through to the base provider.
            if (String.valueOf(refused).equals(uri.getLastPathSegment())) throw new SecurityException("Read-only contact");
            return super.update(uri, values, selection, selectionArgs);
        }
    }

    @Test
    public void searchFiltersByNameOrNumber() throws Exception {
        Device.install();
        Device.addContact("Ann", "555-1234");
        Device.addContact("Bob", "777 000");
        Device.addContact("Ann at work", "555 1234"); // the same number: folded into Ann's row
        ContactsActivity a = open();
        // Rows come sorted by name, and the second Ann entry does not add a row because its digits
        // match the first.
        assertEquals(List.of("Ann", "Bob"), names(a));
        EditText search = a.findViewById(R.id.searchEditText);
        // "BO" still matches Bob, so the filter ignores case; "5551" matches "555-1234", so
        // separators are dropped before numbers are compared.
        search.setText("BO");
        assertEquals(List.of("Bob"), names(a));
        search.setText("5551");
        assertEquals(List.of("Ann"), names(a));
        search.setText("zz");
        assertEquals(List.of(), names(a));
        // The empty-state view is shown when the filter leaves no rows, and it is hidden again
        // once the query is cleared.
        assertEquals(View.VISIBLE, a.findViewById(R.id.nocontact).getVisibility());
        search.setText("");
        assertEquals(List.of("Ann", "Bob"), names(a));
        assertFalse(a.findViewById(R.id.nocontact).getVisibility() == View.VISIBLE);
    }

    @Test
    public void doneSetsTheRingtoneOfTwoSelectedContacts() throws Exception {
        Device.install();
        // Cy is added first, so the ids do not follow name order; setting the right contacts
        // therefore checks that rows map to ids and not to positions.
        long cy = Device.addContact("Cy", "888"); // ids out of the list's name order
        long ann = Device.addContact("Ann", "555-1234");
        long bob = Device.addContact("Bob", "777 000");
        ContactsActivity a = open();
        assertEquals(List.of("Ann", "Bob", "Cy"), names(a));
        a.findViewById(R.id.selectall_checkbox).performClick(); // all three
        // Laying out again rebinds the holders after select-all, so the row tapped next is the
        // current one.
        names(a);
        RecyclerView list = a.findViewById(R.id.contacts_list);
        // Position 1 is Bob in the sorted list, so this tap leaves Ann and Cy selected.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.main_lay).performClick(); // Bob off again
        a.findViewById(R.id.done).performClick();
        String done = a.getString(R.string.success_contact_ringtone);
        assertTrue(Screens.waitFor(() -> done.equals(ShadowToast.getTextOfLatestToast()), 10));
        assertTrue(a.isFinishing());

        assertEquals(AUDIO, ringtoneOf(ann));
        assertNull(ringtoneOf(bob));
        assertEquals(AUDIO, ringtoneOf(cy));
        // Only the selected contacts get records, and each record holds the digits of the number
        // alone.
        assertEquals(List.of("5551234 tone.mp3 " + AUDIO, "888 tone.mp3 " + AUDIO), records(a));

        // setting Ann's ringtone again keeps one record for her number
        ContactsActivity again = open();
        names(again);
        ((RecyclerView) again.findViewById(R.id.contacts_list)).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.main_lay).performClick();
        again.findViewById(R.id.done).performClick();
        assertTrue(Screens.waitFor(again::isFinishing, 10));
        assertEquals(List.of("5551234 tone.mp3 " + AUDIO, "888 tone.mp3 " + AUDIO), records(again));
    }

    @Test
    public void aContactThatCannotBeWrittenIsNotCountedAndTheOthersAreStillSet() throws Exception {
        Device.install();
        // Registers RefusingContacts for the contacts authority, so the contact updates and the
        // ringtoneOf queries both go through it.
        Robolectric.setupContentProvider(RefusingContacts.class, ContactsContract.AUTHORITY);
        long ann = Device.addContact("Ann", "555-1234");
        long bob = Device.addContact("Bob", "777 000");
        RefusingContacts.refused = ann;
        ContactsActivity a = open();
        a.findViewById(R.id.selectall_checkbox).performClick(); // both
        a.findViewById(R.id.done).performClick();
        assertTrue(Screens.waitFor(a::isFinishing, 10));
        // The success toast still appears and the screen closes when at least one of the selected
        // contacts was written.
        assertEquals(a.getString(R.string.success_contact_ringtone), ShadowToast.getTextOfLatestToast());
        assertEquals(AUDIO, ringtoneOf(bob));
        assertNull(ringtoneOf(ann));

        // only the one that cannot be written: no success, the screen stays
        ContactsActivity alone = open();
        names(alone);
        ((RecyclerView) alone.findViewById(R.id.contacts_list)).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.main_lay).performClick();
        // The toast count is taken first so the wait can notice any new toast; the check after it
        // only requires that the new toast is not the success message.
        int toasts = ShadowToast.shownToastCount();
        alone.findViewById(R.id.done).performClick();
        assertTrue(Screens.waitFor(() -> ShadowToast.shownToastCount() > toasts, 10));
        assertFalse(alone.getString(R.string.success_contact_ringtone).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(alone.isFinishing());
        assertNull(ringtoneOf(ann));
    }

    @Test
    public void doneWithNoneSelectedAsksForAContact() throws Exception {
        Device.install();
        // With no contacts at all, the empty-state view is visible once loading is done.
        assertEquals(View.VISIBLE, open().findViewById(R.id.nocontact).getVisibility());
        Device.addContact("Ann", "555-1234");
        ContactsActivity a = open();
        assertEquals(List.of("Ann"), names(a));
        assertFalse(a.findViewById(R.id.nocontact).getVisibility() == View.VISIBLE);
        a.findViewById(R.id.selectall_checkbox).performClick();
        // A second tap on select-all clears the selection, so Done finds nothing selected.
        a.findViewById(R.id.selectall_checkbox).performClick(); // all off again
        a.findViewById(R.id.done).performClick();
        String ask = a.getString(R.string.please_select_contact);
        assertTrue(Screens.waitFor(() -> ask.equals(ShadowToast.getTextOfLatestToast()), 10));
        assertFalse(a.isFinishing());
        // Declining with nothing selected writes no ringtone records.
        assertTrue(new ContactDatabase(a).getRingtones().isEmpty());
    }
}
