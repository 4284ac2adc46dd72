// Part of the picture-selector stand-in (see d0.g): the headless fragment that opens Android's picker,
// hands the choice to the crop engine and reports to the listener, then removes itself.
package d0;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.util.ArrayList;

import h0.b_2;
import k0.m_2;

/**
 * Unlike the library's selector, which shows its own album screen and can return several items,
 * this stub goes through the system picker, reports at most one item, and calls the listener at
 * most once.
 */
public class PictureSelectorFragment extends Fragment {

    private static final int REQUEST_PICK = 51;
    private static final int REQUEST_CROP = 52;

    private b_2 cropEngine;
    private m_2 listener;

    static void start(FragmentActivity activity, b_2 cropEngine, m_2 listener) {
        PictureSelectorFragment fragment = new PictureSelectorFragment();
        fragment.cropEngine = cropEngine;
        fragment.listener = listener;
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "picture_selector").commitNow();
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                .addCategory(Intent.CATEGORY_OPENABLE);
        fragment.startActivityForResult(pick, REQUEST_PICK);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Uri uri = data == null ? null : requestCode == REQUEST_CROP
                ? (Uri) data.getParcelableExtra(MediaStore.EXTRA_OUTPUT) : data.getData();
        if (resultCode != Activity.RESULT_OK || uri == null) {
            finish(null);
        } else if (requestCode == REQUEST_PICK && cropEngine != null) {
            File dest = new File(requireActivity().getCacheDir(), "crop_" + System.currentTimeMillis() + ".jpg");
            ArrayList<String> dataSource = new ArrayList<>();
            dataSource.add(uri.toString());
            cropEngine.onStartCrop(this, uri, Uri.fromFile(dest), dataSource, REQUEST_CROP);
        } else {
            finish("file".equals(uri.getScheme()) ? uri.getPath() : uri.toString());
        }
    }

    private void finish(String path) {
        getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        if (listener == null) return;
        m_2 l = listener;
        listener = null;
        if (path == null) {
            l.onCancel();
        } else {
            ArrayList<i0.a_2> result = new ArrayList<>();
            result.add(new i0.a_2(path));
            l.onResult(result);
        }
    }
}
