// Stand-in for the crop library that ImagePicker calls (not served by any registry), kept under the
// obfuscated name the project uses: the image engine that loads pictures into views.
package w0;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

public interface l_2 {

    void loadImage(Context context, String url, ImageView imageView);

    void loadImage(Context context, Uri url, int maxWidth, int maxHeight, a_2 callback);

    /** Gets a bitmap loaded by the second loadImage. */
    interface a_2 {
    }
}
