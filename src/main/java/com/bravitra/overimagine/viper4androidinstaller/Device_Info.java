/*
 * Answers questions about the running device for the fragments: whether its build codename is in a
 * fixed list, which Android release family it runs, whether su can be launched, and the current
 * SELinux mode as reported by getenforce. The methods share no state and can be called in any
 * order. The two process-based checks start a new process on every call.
 */
package com.bravitra.overimagine.viper4androidinstaller;

import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class Device_Info {

    public static final String TAG = "Package";

    // Definition Support Device
    public static final String[] Device = {
            "bullhead", //Nexus 5X
            "angler",   //Nexus 6P
    };

    // Detect Support Device or Not
    public static Boolean DetectDevice() {
        String deviceName = Build.DEVICE;
        // The codename must match an entry exactly, including case, so any codename not listed
        // counts as unsupported.
        for (int index = 0; index < Device.length; index++) {
            if (deviceName.equals(Device[index])) {
                return true;
            }
        }
        return false;
    }

    // Check Android Version
    public static String check_Android() {
        String androidVer = "Android Version";
        int androidSDK = Build.VERSION.SDK_INT;
        // SDK levels below Lollipop keep the default text; for example, SDK 22 gives Lollipop, and
        // 23 or any later level gives Marshmallow.
        if (androidSDK >= Build.VERSION_CODES.LOLLIPOP && androidSDK < Build.VERSION_CODES.M) {
            androidVer = "Lollipop";
        } else if (androidSDK >= Build.VERSION_CODES.M) {
            androidVer = "Marshmallow";
        }
        return androidVer;
    }

    // Detect Find su
    public static boolean FindSu() {
        boolean find = false;
        try {
            // Success only means the su process could be started; it is destroyed at once and its
            // exit status is never read, and any exception counts as no su.
            Runtime.getRuntime().exec("su").destroy();
            find = true;
        } catch (Exception e) {
        }
        return find;
    }

    public static String SelinuxStatus() {
        String selinux;
        try {
            Process p = Runtime.getRuntime().exec("getenforce");
            BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
            // Only the first output line is kept, for example "Enforcing"; if the command cannot
            // run, null is returned.
            selinux = br.readLine();
            p.destroy();
            Log.d(TAG, "SelinuxStatus: " + selinux);
        } catch (Exception ex) {
            selinux = null;
        }
        return selinux;
    }


}
