/*
 * Wraps the PackageManager, AppOpsManager and Binder caller queries behind one object built from a
 * Context. The label, icon, info and permission queries pass straight through and throw
 * NameNotFoundException for unknown packages. The two checks below combine caller identity with
 * the API level.
 */
package app.security;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Binder;
import android.os.Build;

import androidx.core.util.Pair;

import com.google.errorprone.annotations.ResultIgnorabilityUnspecified;

import app.util.ApiLevels;

public class PackageAccess {
    protected final Context context;

    public PackageAccess(Context context) {
        this.context = context;
    }

    /**
     * Grants pass both when the current IPC caller holds the permission and when this app itself
     * holds it outside an IPC call.
     */
    public int checkCallingOrSelfPermission(String permission) {
        return context.checkCallingOrSelfPermission(permission);
    }

    @ResultIgnorabilityUnspecified
    public int checkPackagePermission(String permission, String packageName) {
        return context.getPackageManager().checkPermission(permission, packageName);
    }

    @ResultIgnorabilityUnspecified
    public ApplicationInfo getApplicationInfo(String packageName, int flags) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getApplicationInfo(packageName, flags);
    }

    /**
     * Resolves the ApplicationInfo with flags 0 before reading its label.
     */
    public CharSequence getApplicationLabel(String packageName) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getApplicationLabel(context.getPackageManager().getApplicationInfo(packageName, 0));
    }

    @ResultIgnorabilityUnspecified
    public Pair<CharSequence, Drawable> getApplicationLabelAndIcon(String packageName) throws PackageManager.NameNotFoundException {
        ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(packageName, 0);
        return Pair.create(this.context.getPackageManager().getApplicationLabel(applicationInfo), this.context.getPackageManager().getApplicationIcon(applicationInfo));
    }

    @ResultIgnorabilityUnspecified
    public PackageInfo getPackageInfo(String packageName, int flags) throws PackageManager.NameNotFoundException {
        return this.context.getPackageManager().getPackageInfo(packageName, flags);
    }

    /**
     * When the caller is this process's own uid, InstantAppChecker decides. Otherwise, on O and
     * above, the calling uid is mapped to a package name and asked directly. An unknown uid or an
     * older API gives false.
     */
    public boolean isCallingInstantApp() {
        if (Binder.getCallingUid() == android.os.Process.myUid()) {
            return InstantAppChecker.isInstantApp(context);
        }
        if (ApiLevels.isAtLeastO()) {
            String nameForUid = this.context.getPackageManager().getNameForUid(Binder.getCallingUid());
            if (nameForUid != null) {
                return this.context.getPackageManager().isInstantApp(nameForUid);
            }
        }
        return false;
    }

    /**
     * On KitKat and above, checkPackage throws SecurityException when the package does not belong
     * to the uid, which becomes false. A missing AppOpsManager throws NullPointerException, which
     * is not caught.
     */
    @TargetApi(value = Build.VERSION_CODES.KITKAT)
    public final boolean isPackageOfUid(int uid, String packageName) {
        if (ApiLevels.isAtLeastKitKat()) {
            try {
                AppOpsManager appOpsManager = (AppOpsManager) this.context.getSystemService(Context.APP_OPS_SERVICE);
                if (appOpsManager != null) {
                    appOpsManager.checkPackage(uid, packageName);
                    return true;
                }
                throw new NullPointerException("context.getSystemService(Context.APP_OPS_SERVICE) is null");
            } catch (SecurityException e) {
                return false;
            }
        } else {
            String[] packagesForUid = this.context.getPackageManager().getPackagesForUid(uid);
            // Below KitKat a null name or a uid with no packages gives false; otherwise it is a
            // linear search for an exact match.
            if (packageName == null || packagesForUid == null) {
                return false;
            }
            for (final String nameForUid : packagesForUid) {
                if (packageName.equals(nameForUid)) {
                    return true;
                }
            }
            return false;
        }
    }
}
