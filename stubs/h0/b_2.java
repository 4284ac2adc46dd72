// Stand-in for the picture selector that ImagePicker calls, kept under
// the obfuscated name the project uses: the crop engine the selector hands each picked image to.
package h0;

import android.net.Uri;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

public interface b_2 {

    void onStartCrop(Fragment fragment, Uri srcUri, Uri destinationUri, ArrayList<String> dataSource, int requestCode);
}
