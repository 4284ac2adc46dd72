// Stand-in for the picture selector that ImagePicker calls, kept under
// the obfuscated name the project uses: the selector's media-type codes.
package e0;

public final class d {

    private static final int TYPE_IMAGE = 1;

    /** Images. */
    public static int c() {
        return TYPE_IMAGE;
    }
}
