/*
 * Drives the install screen through its click listeners and the system's download-complete
 * broadcast, checking what it downloads, where the files go, and which root commands it runs. Root
 * commands are observed as lines in the file named by the SU_LOG environment variable, which each
 * test starts without. start() rebuilds the activity, so it must be called after Build or package
 * changes for the fragment to see them. completeDownload() writes the requested file before
 * broadcasting, which is how a successful download is told apart from a failed one.
 */
package com.bravitra.overimagine.viper4androidinstaller;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.preference.Preference;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Pref_FragmentTest {

    /**
     * Read once when the class loads; Paths.get throws if SU_LOG is unset, so every test here
     * needs it.
     */
    private static final Path SU_LOG = Paths.get(System.getenv("SU_LOG"));

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private Pref_Fragment pref;
    private ShadowDownloadManager downloads;

    @Before
    public void clearSuLog() throws Exception {
        // Cleared before each test so that a command logged by an earlier test cannot satisfy
        // assertRanAsRoot.
        Files.deleteIfExists(SU_LOG);
    }

    private void start() {
        // setup() takes the activity through create, start and resume, so both fragments are
        // attached and resumed before any click.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        pref = (Pref_Fragment) activity.getFragmentManager().findFragmentById(R.id.pref_container);
        downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    private void click(String key) {
        Preference preference = pref.findPreference(key);
        // The listener is called directly rather than through a view, then the main looper is
        // drained so that posted work such as snackbars and dialogs has happened.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        shadowOf(getMainLooper()).idle();
    }

    private String snackbar() {
        return ((TextView) activity.findViewById(android.support.design.R.id.snackbar_text)).getText().toString();
    }

    /** Finishes the latest download: its file is written where it was asked for, then the system's broadcast. */
    private File completeDownload() throws Exception {
        // The destination recorded on the latest request gives the path the app asked for, and
        // writing one byte there makes the file exist as a finished download would.
        File file = new File(shadowOf(downloads.getRequest(pref.latestId)).getDestination().getPath());
        Files.write(file.toPath(), new byte[]{1});
        downloadComplete(pref.latestId);
        return file;
    }

    private void downloadComplete(long id) {
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(getMainLooper()).idle();
    }

    private void assertRanAsRoot(String command) throws Exception {
        // Commands can land after the click returns, so the log is polled up to 100 times at 50
        // ms, about five seconds, before the assertion fails.
        for (int i = 0; i < 100 && !(Files.exists(SU_LOG) && Files.readAllLines(SU_LOG).contains(command)); i++) {
            Thread.sleep(50);
        }
        List<String> lines = Files.readAllLines(SU_LOG);
        assertTrue(lines.toString(), lines.contains(command));
    }

    private void installAddOn(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // Shown back in the status row as the installed version.
        info.versionName = "2.5.0.4";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Test
    public void installApkDownloadsThenInstallsAsRoot() throws Exception {
        start();
        click("install_normal");

        assertEquals(activity.getString(R.string.download_summary), snackbar());
        assertEquals(1, downloads.getRequestCount());
        DownloadManager.Request request = downloads.getRequest(pref.latestId);
        assertEquals("https://v4a-installer.example/raw/master/apk/V4A.apk", shadowOf(request).getUri().toString());
        File folder = new File(Environment.getExternalStorageDirectory(), "V4AInstaller");
        // The file must land in V4AInstaller under external storage, as ShadowLegacyStorage
        // resolves it.
        assertEquals(new File(folder, "V4A.apk").getPath(), shadowOf(request).getDestination().getPath());

        File apk = completeDownload();
        // With no add-on installed, a plain install without -r is expected.
        assertRanAsRoot("su pm install " + apk.getPath());

        // With the add-on there, the downloaded file replaces it at once
        installAddOn("com.vipercn.viper4android");
        // A fresh activity sees the new package; the first APK is still on disk, so no request is
        // made and it is installed with -r.
        start();
        click("install_normal");
        assertRanAsRoot("su pm install -r " + apk.getPath());
        assertEquals(1, downloads.getRequestCount()); // still the first download alone
    }

    @Test
    public void offlineOnlyAsksToCheckTheConnection() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing both mobile and Wi-Fi info leaves no connection, so only the check-connection
        // snackbar appears and nothing is queued.
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        start();
        click("install_normal");

        assertEquals(activity.getString(R.string.checkconnect), snackbar());
        assertEquals(0, downloads.getRequestCount());
    }

    @Test
    public void recoveryOnAnUnlistedDeviceIsRefused() {
        // A codename that DetectDevice refuses, so the recovery path stops at the not-supported
        // alert.
        ShadowBuild.setDevice("hammerhead");
        start();
        click("install_recovery");

        assertEquals(activity.getString(R.string.not_support_device),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(0, downloads.getRequestCount());
    }

    @Test
    public void recoveryDownloadsZipThenScriptThenRunsIt() throws Exception {
        // A supported codename, which also appears in both the zip and script file names.
        ShadowBuild.setDevice("bullhead");
        start();
        click("install_recovery");

        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.installer), shadowOf(confirm).getMessage().toString());
        // Confirming starts only the zip download; the script request follows its completion, so
        // the two files are fetched in that order.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();

        assertEquals("https://v4a-installer.example/raw/master/zip/v4a_bullhead.zip",
                shadowOf(downloads.getRequest(pref.latestId)).getUri().toString());
        File zip = completeDownload();
        assertEquals("https://v4a-installer.example/raw/master/bash/install_bullhead.sh",
                shadowOf(downloads.getRequest(pref.latestId)).getUri().toString());
        File script = completeDownload();
        assertRanAsRoot("su sh " + script.getPath());

        // Either file alone missing: that one is fetched, then the script runs
        for (File missing : new File[]{script, zip}) {
            Files.delete(missing.toPath());
            Files.delete(SU_LOG);
            click("install_recovery");
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(getMainLooper()).idle();
            assertEquals(missing, completeDownload());
            assertRanAsRoot("su sh " + script.getPath());
        }
        assertEquals(4, downloads.getRequestCount());
    }

    @Test
    public void addOnStatusAndRecommendedMethod() {
        start();
        // Without the add-on the status reads Not Installed and the APK method is recommended;
        // with the _v2 package on a supported device the summary carries its version and recovery
        // is recommended instead.
        assertEquals("Not Installed", pref.findPreference("v4a").getSummary());
        assertEquals(activity.getString(R.string.installapk) + " " + activity.getString(R.string.recommend),
                pref.findPreference("install_normal").getTitle());

        installAddOn("com.vipercn.viper4android_v2");
        ShadowBuild.setDevice("angler");
        start();
        assertEquals(activity.getString(R.string.installed) + " - 2.5.0.4", pref.findPreference("v4a").getSummary());
        assertEquals(activity.getString(R.string.installrecovery) + " " + activity.getString(R.string.recommend),
                pref.findPreference("install_recovery").getTitle());
    }

    @Test
    public void aCompletionAfterPauseAndResumeActsOnce() {
        start();
        // Two pause and resume cycles before the click check that resuming does not leave more
        // than one receiver behind.
        controller.pause().resume().pause().resume();
        click("install_normal");
        // An id other than the app's latest one must be ignored, so no new request is made.
        downloadComplete(pref.latestId + 1); // another app's download
        assertEquals(1, downloads.getRequestCount());
        // The download fails (no file is written): the one receiver asks for it once more
        downloadComplete(pref.latestId);
        assertEquals(2, downloads.getRequestCount());
    }
}
