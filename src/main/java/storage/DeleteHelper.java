package storage;

import android.app.RecoverableSecurityException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.ralrodor.video.audio.converter.model.Music;

import java.util.Collections;

/**
 * Deletes a song from the media store, or hands back the system's delete confirmation when the
 * app may not delete it itself.
 */
public class DeleteHelper {

    /**
     * Returns null when the item is gone: deleted here, or no longer in the media store. Otherwise
     * returns the IntentSender of the system's confirmation; once the user has approved it, a
     * second call returns null. Throws IllegalStateException when no write access can be asked for.
     */
    public static IntentSender createDeleteRequest(Context context, Music music) {
        if (music == null) {
            return null;
        }
        ContentResolver resolver = context.getContentResolver();
        Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, music.id);
        try {
            resolver.delete(uri, null, null);
            return null;
        } catch (SecurityException e) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                return MediaStore.createDeleteRequest(resolver, Collections.singletonList(uri)).getIntentSender();
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && e instanceof RecoverableSecurityException) {
                return ((RecoverableSecurityException) e).getUserAction().getActionIntent().getIntentSender();
            }
            throw new IllegalStateException("No write access to " + uri, e);
        }
    }
}
