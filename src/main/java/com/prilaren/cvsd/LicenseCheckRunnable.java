package com.prilaren.cvsd;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.ServerManagedPolicy;
import com.prilaren.utility.Log2;

import java.util.Arrays;

final class LicenseCheckRunnable implements Runnable {
    final VSDActivity activity;

    LicenseCheckRunnable(VSDActivity vsdactivity) {
        super();
        activity = vsdactivity;
    }

    @Override
    public final void run() {
        if(!activity.application.isEngineReady())
        {
            activity.licenseStatus = -1;
        } else
        if(activity.application.getEngineProperty() == 0)
        {
            activity.licenseStatus = 0;
        } else
        {
            String s = Settings.Secure.getString(activity.getContentResolver(), "android_id");
            PackageInfo packageinfo;
            try
            {
                // Flag 64 is PackageManager.GET_SIGNATURES, which fills in the
                // packageinfo.signatures read below.
                packageinfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 64);
            }
            catch(PackageManager.NameNotFoundException e)
            {
                Log2.error("Unable to get package information : " + e.toString());
                packageinfo = null;
            }
            byte salt[];
            if(packageinfo != null && packageinfo.signatures != null && packageinfo.signatures.length > 0
                    && packageinfo.signatures[0] != null)
            {
                // salt is taken from the middle 24 bytes of the signing certificate
                byte signature[] = packageinfo.signatures[0].toByteArray();
                int length = signature.length;
                // Subtraction binds tighter than >>, so the offset centres a 24-byte window: a
                // 100-byte signature gives (100-24)>>1 = 38 and copies bytes 38 to 61. A signature
                // of 24 bytes or fewer starts at 0 and copies its whole length, leaving the rest
                // of the salt zero.
                int i = length > 24 ? length - 24 >> 1 : 0;
                salt = new byte[24];
                Arrays.fill(salt, (byte)0);
                System.arraycopy(signature, i, salt, 0, Math.min(salt.length, length));
            } else
            {
                // placeholder salt, replace with the application's own value
                salt = (new byte[] {
                    0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                    0, 0, 0, 0, 0, 0, 0, 0, 0, 0
                });
            }
            // The observer and the checker are stored on the activity so that they outlive this
            // runnable and receive the asynchronous result.
            activity.licenseObserver = new LicenseCallback(activity);
            AESObfuscator obfuscator = new AESObfuscator(salt, activity.getPackageName(), s);
            ServerManagedPolicy policy = new ServerManagedPolicy(activity, obfuscator);
            activity.licenseChecker = new LicenseChecker(activity, policy, "REPLACE_WITH_LICENSE_PUBLIC_KEY");
            activity.licenseChecker.checkAccess(activity.licenseObserver);
        }
    }
}
