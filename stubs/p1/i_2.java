// Stand-in for the image compressor that ImagePicker calls (not served by any registry), kept under
// the obfuscated name the project uses: the listener of one compression run.
package p1;

import java.io.File;

public interface i_2 {

    void onStart();

    void onSuccess(String source, File compressFile);

    void onError(String source, Throwable e);
}
