// Stand-in for the picture selector that ImagePicker calls, kept under
// the obfuscated name the project uses: a small working replacement on Android's own APIs. The user
// chooses through Android's own picker (ACTION_GET_CONTENT, image/*), from a headless fragment on the
// FragmentActivity; the choice goes with that fragment to the crop engine, and the result to the
// listener, or onCancel when the user backs out.
package d0;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;

public final class g {

    private final FragmentActivity activity;

    private g(Activity activity) {
        this.activity = (FragmentActivity) activity;
    }

    public static g a(Activity activity) {
        return new g(activity);
    }

    /** A selection of this media type (e0.d). */
    public PictureSelectionModel c(int mimeType) {
        return new PictureSelectionModel(activity);
    }
}
