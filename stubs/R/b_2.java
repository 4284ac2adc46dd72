// Stand-in for the permissions library that PermissionsHelper calls (not served by any registry),
// kept under the obfuscated name the project uses: the permissions it knows.
package R;

import S.e_2;

public final class b_2 {

    public static e_2 a() {
        return new e_2("android.permission.ACCESS_COARSE_LOCATION");
    }

    public static e_2 b() {
        return new e_2("android.permission.ACCESS_FINE_LOCATION");
    }

    public static e_2 d() {
        return new e_2("android.permission.CAMERA");
    }

    public static e_2 e() {
        return new e_2("android.permission.READ_EXTERNAL_STORAGE");
    }

    public static e_2 g() {
        return new e_2("android.permission.READ_MEDIA_IMAGES");
    }

    public static e_2 j() {
        return new e_2("android.permission.RECORD_AUDIO");
    }

    public static e_2 k() {
        return new e_2(I.g.INSTALL_PACKAGES);
    }

    public static e_2 l() {
        return new e_2("android.permission.WRITE_EXTERNAL_STORAGE");
    }
}
