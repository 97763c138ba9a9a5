/*
 * Host stand-in (Robolectric): the device's providers and media, for the start and the tests.
 * install() registers the media-store and contacts stand-ins; addMedia puts a media file on the
 * device as the system's scanner would; addContact adds a contact with one phone number.
 */
package host;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public final class Device {
    private Device() {
    }

    public static void install() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
    }

    /** Copies a media file under the external Music (sound only) or Movies (video) folder and inserts its row. */
    public static Uri addMedia(File source) throws IOException {
        MediaProbe probe = MediaProbe.of(source);
        if (probe == null) throw new IOException("Not a media file: " + source);
        String folder = probe.hasVideo ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_MUSIC;
        File target = new File(Environment.getExternalStoragePublicDirectory(folder), source.getName());
        target.getParentFile().mkdirs();
        Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
        values.put(MediaStore.MediaColumns.DURATION, probe.durationMs);
        Uri table = probe.hasVideo ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        return RuntimeEnvironment.getApplication().getContentResolver().insert(table, values);
    }

    /** Every media file of a folder, and its contacts.txt ("name,number" a line), put on the device. */
    public static void addFolder(File dir) throws IOException {
        File[] files = dir.listFiles();
        if (files == null) throw new IOException("Not a folder: " + dir);
        for (File f : files) {
            if (f.getName().equals("contacts.txt")) {
                for (String line : Files.readAllLines(f.toPath())) {
                    String[] p = line.split(",", 2);
                    if (p.length == 2) addContact(p[0].trim(), p[1].trim());
                }
            } else if (f.isFile() && MediaProbe.of(f) != null) {
                addMedia(f);
            }
        }
    }

    public static long addContact(String name, String number) {
        ContentValues contact = new ContentValues();
        contact.put(ContactsContract.Contacts.DISPLAY_NAME, name);
        Uri uri = RuntimeEnvironment.getApplication().getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, contact);
        long id = Long.parseLong(uri.getLastPathSegment());
        ContentValues phone = new ContentValues();
        phone.put(ContactsContract.CommonDataKinds.Phone.CONTACT_ID, id);
        phone.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
        RuntimeEnvironment.getApplication().getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, phone);
        return id;
    }
}
