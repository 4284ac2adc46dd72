// Stand-in for the picture selector that ImagePicker calls, kept under
// the obfuscated name the project uses: the listener of one pick.
package k0;

import java.util.ArrayList;

public interface m_2 {

    void onResult(ArrayList<i0.a_2> result);

    void onCancel();
}
