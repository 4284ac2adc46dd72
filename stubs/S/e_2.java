// Stand-in for the permissions library that PermissionsHelper calls (not served by any registry),
// kept under the obfuscated name the project uses: one Android permission.
package S;

public final class e_2 {

    private final String name;

    public e_2(String name) {
        this.name = name;
    }

    /** The Android permission name. */
    public String i() {
        return name;
    }
}
