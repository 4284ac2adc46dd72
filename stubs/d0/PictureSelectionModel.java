// Part of the picture-selector stand-in (see d0.g): the settings of one pick; a(listener) starts it.
package d0;

import androidx.fragment.app.FragmentActivity;

import h0.b_2;
import k0.m_2;

public final class PictureSelectionModel {

    private final FragmentActivity activity;
    private b_2 cropEngine;

    PictureSelectionModel(FragmentActivity activity) {
        this.activity = activity;
    }

    /** The image engine a grid screen would show thumbnails with; Android's picker shows its own. */
    public PictureSelectionModel e(w0.l_2 engine) {
        return this;
    }

    /** Most items chosen at once; Android's picker here hands back one. */
    public PictureSelectionModel h(int count) {
        return this;
    }

    /** Settings of the selector's own screens, which Android's picker has no use for. */
    public PictureSelectionModel b(boolean value) {
        return this;
    }

    public PictureSelectionModel f(int value) {
        return this;
    }

    public PictureSelectionModel c(boolean value) {
        return this;
    }

    public PictureSelectionModel d(b_2 engine) {
        cropEngine = engine;
        return this;
    }

    /** Opens the picker on the activity's UI thread, from whichever thread calls; the listener gets the result. */
    public void a(m_2 listener) {
        activity.runOnUiThread(() -> PictureSelectorFragment.start(activity, cropEngine, listener));
    }
}
