// Stand-in for the picture selector that ImagePicker calls, kept under
// the obfuscated name the project uses: gets each compressed file's path, null when it failed.
package k0;

public interface d {

    void a(String source, String compressedPath);
}
