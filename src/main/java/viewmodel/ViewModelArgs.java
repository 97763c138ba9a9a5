/*
 * Passes the folder name, list type and context it was built with to every MusicViewModel it
 * creates. create builds a model only when the requested class is MusicViewModel or one of its
 * supertypes; any other class throws IllegalArgumentException naming that class.
 */
package viewmodel;

import android.content.Context;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

/**
 * Builds a MusicViewModel for one folder ("" for every song) and list type.
 */
public class ViewModelArgs implements ViewModelProvider.Factory {
    private final Context context;
    private final String folderName;
    private final int type;

    public ViewModelArgs(Context context, String folderName, int type) {
        this.context = context;
        this.folderName = folderName;
        this.type = type;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends ViewModel> T create(Class<T> modelClass) {
        // isAssignableFrom is true for MusicViewModel itself and for any supertype such as
        // ViewModel.
        if (modelClass.isAssignableFrom(MusicViewModel.class)) {
            return (T) new MusicViewModel(context, folderName, type);
        }
        throw new IllegalArgumentException("Unknown ViewModel class: " + modelClass.getName());
    }
}
