/*
 * Fills a read-only preference screen with device details: model and codename, the Android release
 * with the family name from Device_Info, and the SELinux mode. All of this runs once in onCreate,
 * after the preference XML is inflated, because findPreference needs it. The screen also shows
 * non-cancelable dialogs: one when the SDK is below Lollipop, and one when su cannot be started,
 * whose only button ends the process.
 */
package com.bravitra.overimagine.viper4androidinstaller;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

public class Info_Fragment extends PreferenceFragment {
    public static final int NOT_SUPPORT_DEVICE = R.string.not_support_device;

    /**
     * Stores the section number under "section_number" in the arguments bundle, which the system
     * keeps when it recreates the fragment.
     */
    static Fragment newInstance(int SectionNumber) {
        Info_Fragment fragment = new Info_Fragment();
        Bundle args = new Bundle();
        args.putInt("section_number", SectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.info_fragment);

        Preference mModel = findPreference("Model");
        Preference mVersion= findPreference("Version");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mModel.setTitle(Build.MODEL);
            mModel.setSummary(Build.MODEL + " (" + Build.DEVICE + ")");
            mVersion.setSummary(Build.VERSION.RELEASE + " (" + Device_Info.check_Android() + ")");
        } else {
            // This dialog has no buttons and cannot be cancelled, so it stays over the screen.
            AlertDialog.Builder dev_alert = new AlertDialog.Builder(getActivity());
            dev_alert.setCancelable(false).setTitle(R.string.alert_title).setMessage(NOT_SUPPORT_DEVICE).show();
        }

        //Check Root Function
        if (!Device_Info.FindSu()) {
            AlertDialog.Builder su_alert = new AlertDialog.Builder(getActivity());
            su_alert.setCancelable(false)
                    .setPositiveButton(R.string.alert_button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Ends the whole process, not just this activity, so the app cannot be
                            // used without root.
                            System.exit(0);
                        }
                    });
            su_alert.setTitle(R.string.alert_title).setMessage(R.string.alert_message).show();
        }

        // SELinux Status
        Preference mSelinux = findPreference("selinux");
        // getenforce runs again for the second comparison; any other output, or null, leaves the
        // summary defined in the XML unchanged.
        if ("Permissive".equals(Device_Info.SelinuxStatus())) {
            mSelinux.setSummary(R.string.permissive);
        } else if ("Enforcing".equals(Device_Info.SelinuxStatus())) {
            mSelinux.setSummary(R.string.enforce);
        }
    }
}
