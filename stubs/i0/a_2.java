// Stand-in for the picture selector that ImagePicker calls, kept under
// the obfuscated name the project uses: one picked item.
package i0;

public class a_2 {

    private final String path;

    public a_2(String path) {
        this.path = path;
    }

    /** Its usable path: the cropped file once cropped, else the picked one. */
    public String p() {
        return path;
    }
}
