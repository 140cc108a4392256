/*
 * Starts MainActivity through Robolectric and checks what the two fragments show on launch. The
 * checks cover the model row, the version and SELinux rows, and the storage permission request
 * sent as soon as the screens start. A last check covers the alert raised when the SDK level is
 * below Android 5. Build values are changed before setup, because the info screen reads them while
 * it is being created.
 */
package com.bravitra.overimagine.viper4androidinstaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsBothScreensAndAsksForStorage() {
        // Set before setup because the info fragment reads them on creation; the summary joins
        // them as model followed by the codename in parentheses.
        ShadowBuild.setModel("Nexus 5X");
        ShadowBuild.setDevice("bullhead");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        PreferenceFragment info = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.info_container);
        PreferenceFragment pref = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.pref_container);
        assertTrue(info instanceof Info_Fragment);
        assertTrue(pref instanceof Pref_Fragment);
        assertEquals("Nexus 5X", info.findPreference("Model").getTitle());
        assertEquals("Nexus 5X (bullhead)", info.findPreference("Model").getSummary());

        // A fragment's permission request goes out as an activity started for a result
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
        assertTrue(Arrays.asList(request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES))
                .contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
    }

    @Test
    public void deviceInfoShowsVersionAndSelinuxMode() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        PreferenceFragment info = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.info_container);

        // No SDK_INT is forced here, so this relies on the run's SDK level being 23, which
        // check_Android names Marshmallow; the SELinux row is expected to read the enforcing
        // string.
        assertEquals(Build.VERSION.RELEASE + " (Marshmallow)", info.findPreference("Version").getSummary());
        assertEquals(activity.getString(R.string.enforce), info.findPreference("selinux").getSummary());
    }

    @Test
    public void deviceInfoAlertsBeforeAndroid5() {
        // SDK 20 is below Lollipop (21), so the info screen raises the not-supported alert during
        // setup, and the latest dialog is read once setup has returned.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 20);
        Robolectric.setupActivity(MainActivity.class);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.not_support_device),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
