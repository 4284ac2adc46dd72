// Stand-in for the permissions library that PermissionsHelper calls (not served by any registry),
// kept under the obfuscated names the project uses: a small working replacement on Android's own
// APIs. Permissions already granted are not asked again; the others are asked from Android through
// a headless fragment on the FragmentActivity; REQUEST_INSTALL_PACKAGES is read through
// PackageManager.canRequestPackageInstalls and asked through the unknown-sources settings screen.
package I;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import S.e_2;

public final class g {

    public static final String INSTALL_PACKAGES = "android.permission.REQUEST_INSTALL_PACKAGES";

    /** Gets the granted and the denied permissions once the request has ended. */
    public interface a {
        void a(List<e_2> granted, List<e_2> denied);
    }

    private final Activity activity;
    private final List<e_2> permissions = new ArrayList<>();

    private g(Activity activity) {
        this.activity = activity;
    }

    /** Starts a request from the activity. */
    public static g o(Activity activity) {
        return new g(activity);
    }

    /** Adds permissions to the request. */
    public g k(List<e_2> list) {
        permissions.addAll(list);
        return this;
    }

    /** Asks for what isn't granted yet; the callback runs once with both lists. */
    public void l(a callback) {
        List<e_2> missing = new ArrayList<>();
        for (e_2 p : permissions) {
            if (!isGranted(activity, p)) missing.add(p);
        }
        if (missing.isEmpty()) {
            callback.a(new ArrayList<>(permissions), new ArrayList<>());
            return;
        }
        PermissionFragment.request((FragmentActivity) activity, missing, answered -> {
            List<e_2> granted = new ArrayList<>();
            List<e_2> denied = new ArrayList<>();
            for (e_2 p : permissions) {
                (!missing.contains(p) || answered.contains(p.i()) ? granted : denied).add(p);
            }
            callback.a(granted, denied);
        });
    }

    /** True when one of them is denied for good: Android will show no more prompt for it. */
    public static boolean h(Activity activity, List<e_2> list) {
        for (e_2 p : list) {
            if (!INSTALL_PACKAGES.equals(p.i()) && !isGranted(activity, p)
                    && !ActivityCompat.shouldShowRequestPermissionRationale(activity, p.i())) {
                return true;
            }
        }
        return false;
    }

    /** Opens the settings page where the user can grant them. */
    public static void m(Activity activity, List<e_2> list) {
        activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + activity.getPackageName())));
    }

    static boolean isGranted(Activity activity, e_2 p) {
        if (INSTALL_PACKAGES.equals(p.i())) {
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                    || activity.getPackageManager().canRequestPackageInstalls();
        }
        return ContextCompat.checkSelfPermission(activity, p.i()) == PackageManager.PERMISSION_GRANTED;
    }
}
