// Stand-in for rxandroidble3's ClientComponent (the library is not served here): the two module
// checks that the generated factories in src/main call.
package com.polidea.rxandroidble3;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

public interface ClientComponent {
    final class ClientModule {
        private ClientModule() {}

        /** True on a watch: FEATURE_WATCH exists from SDK 20 on. */
        static boolean provideIsAndroidWear(Context context, int deviceSdk) {
            return deviceSdk >= 20 && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WATCH);
        }

        /** True when the app declares BLUETOOTH_SCAN with neverForLocation (SDK 31 on). */
        static boolean provideIsNearbyPermissionNeverForLocation(Context context) {
            if (Build.VERSION.SDK_INT < 31) return false;
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
                if (info.requestedPermissions == null) return false;
                for (int i = 0; i < info.requestedPermissions.length; i++) {
                    if (Manifest.permission.BLUETOOTH_SCAN.equals(info.requestedPermissions[i])) {
                        return (info.requestedPermissionsFlags[i] & PackageInfo.REQUESTED_PERMISSION_NEVER_FOR_LOCATION) != 0;
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
            return false;
        }
    }
}
