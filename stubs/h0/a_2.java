// Stand-in for the picture selector that ImagePicker calls, kept under
// the obfuscated name the project uses: the compress engine.
package h0;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;

public interface a_2 {

    void onStartCompress(Context context, ArrayList<Uri> source, k0.d call);
}
