// Stand-in for the picture selector that ImagePicker calls, kept under
// the obfuscated name the project uses: the selector's theme colours.
package e0;

import android.graphics.Color;

public final class c_2 {

    /** Toolbar colour. */
    public static int o() {
        return Color.rgb(0x39, 0x3a, 0x3e);
    }

    /** Status-bar colour. */
    public static int r() {
        return Color.rgb(0x2a, 0x2b, 0x2e);
    }
}
