/*
 * Installs the ViPER4Android app on a rooted device in one of two ways: a root pm install of a
 * downloaded APK, or a device-specific shell script that comes with a zip. Each install action
 * first looks for its files in the public /V4AInstaller folder and fetches any missing one with
 * DownloadManager. A completion receiver, registered between onResume and onPause, then repeats
 * the install step when the newest download ends. The filename and latestId fields link each
 * download to that next step, and bool_v4a, set in onCreate, decides whether pm replaces an
 * existing install.
 */
package com.bravitra.overimagine.viper4androidinstaller;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.design.widget.Snackbar;
import android.util.Log;

import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class Pref_Fragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {

    /**
     * Set from outside this class, if at all; each lifecycle method checks for null before passing
     * on resume, pause or destroy.
     */
    public AdView mAdView;

    private static final String TAG = "Package";
    /**
     * Relative name given to getExternalStoragePublicDirectory, so files go into a folder of this
     * name at the root of public external storage.
     */
    private static String f_path = "/V4AInstaller"; // Download Path

    private String CHECK_V4A = "com.vipercn.viper4android";
    private String CHECK_V4A_V2 = "com.vipercn.viper4android_v2";

    /**
     * Names depend on the build codename, for example install_bullhead.sh and v4a_bullhead.zip on
     * a Nexus 5X; the download URLs end with the same names, so the saved files match what
     * detect_file looks for.
     */
    private String file_bash = "install_" + Build.DEVICE + ".sh";
    private String file_v4a = "v4a_" + Build.DEVICE + ".zip";
    private String file_apk = "V4A.apk";

    private String uri_bash =    "https://v4a-installer.example/raw/master/bash/" + file_bash;
    private String uri_v4a =     "https://v4a-installer.example/raw/master/zip/" + file_v4a;
    private String uri_apk =     "https://v4a-installer.example/raw/master/apk/V4A.apk";
    /**
     * True when either package is installed; install_pm then adds -r so that pm replaces the
     * existing app.
     */
    private boolean bool_v4a;
    private Uri bash_url;

    static Fragment newInstance(int sectionNumber) {
        Pref_Fragment fragment = new Pref_Fragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.perf_fragment);

        checkPermission();

        Preference mV4A = findPreference("v4a");

        // The stable package is tried before the _v2 one, and the summary shows the versionName of
        // the first one found.
        if (find_v4a(CHECK_V4A) != "") {
            bool_v4a = true;
            mV4A.setSummary(getString(R.string.installed) + " - " + find_v4a(CHECK_V4A));
        } else if (find_v4a(CHECK_V4A_V2) != "") {
            bool_v4a = true;
            mV4A.setSummary(getString(R.string.installed) + " - " + find_v4a(CHECK_V4A_V2));
        } else {
            bool_v4a = false;
            mV4A.setSummary("Not Installed");
        }

        Preference mNormalInstall = findPreference("install_normal");
        Preference mRecoveryInstall = findPreference("install_recovery");

        // Only the labels change: the recommended method is marked, but both entries stay
        // clickable.
        if (Device_Info.DetectDevice()) {
            mRecoveryInstall.setTitle(getString(R.string.installrecovery) + " " + getString(R.string.recommend));
        } else {
            mNormalInstall.setTitle(getString(R.string.installapk) + " " + getString(R.string.recommend));
        }
        mNormalInstall.setOnPreferenceClickListener(this);
        mRecoveryInstall.setOnPreferenceClickListener(this);

        checkPermission();
    }

    @Override
    public void onResume() {
        if (mAdView != null) {
            mAdView.resume();
        }
        // Because the receiver is unregistered in onPause, a download that finishes while the
        // fragment is paused starts no install step.
        IntentFilter completeFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        getActivity().registerReceiver(completeReceiver, completeFilter);
        super.onResume();
    }

    @Override
    public void onPause() {
        if (mAdView != null) {
            mAdView.pause();
        }
        getActivity().unregisterReceiver(completeReceiver);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (mAdView != null) {
            mAdView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Returning false tells the framework the click was not fully handled here.
        switch (preference.getKey()) {
            case "install_normal":
                checkPermission();
                install_pm();
                break;
            case "install_recovery":
                checkPermission();
                // The supported-device check is repeated at click time, and the recovery install
                // starts only after the user confirms.
                if (Device_Info.DetectDevice()) {
                    AlertDialog.Builder alert_confirm = new AlertDialog.Builder(getActivity());
                    alert_confirm.setMessage(R.string.installer).setCancelable(false).setTitle(R.string.caution)
                            .setPositiveButton(R.string.alert_install, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    install_re();
                                }
                            })
                            .setNegativeButton(R.string.alert_not_install, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // 'No'
                                    return;
                                }
                            });
                    AlertDialog alert = alert_confirm.create();
                    alert.show();
                } else {
                    new AlertDialog.Builder(getActivity()).setTitle(R.string.alert_title).setMessage(R.string.not_support_device).show();
                }

                break;
        }
        return false;
    }

    /**
     * Returns the installed versionName, or an empty string when no package has that name.
     */
    public String find_v4a(String CHECK) {
        String existv4a = "";
        try {
            PackageInfo pi = getActivity().getPackageManager().getPackageInfo(CHECK, PackageManager.GET_ACTIVITIES);
            existv4a = pi.versionName;

        } catch (PackageManager.NameNotFoundException e) {
        }
        return existv4a;
    }

    public boolean detect_file(String Filename) {
        // Builds the same path that download_file writes to, for example the V4A.apk file inside
        // the V4AInstaller public folder.
        File file = new File(Environment.getExternalStoragePublicDirectory(f_path).toString() + "/" + Filename);
        return file.exists();
    }

    //Install Application
    private void install_pm() {
        if (detect_file(file_apk)) {
            ProcessBuilder pba;
            if (bool_v4a) {
                // Runs pm install through su with the APK's full path; the process is started but
                // not waited on, so the log line only reports that it launched.
                pba = new ProcessBuilder("su", "su", "pm", "install", "-r", Environment.getExternalStoragePublicDirectory(f_path).toString() + "/V4A.apk");
            } else {
                pba = new ProcessBuilder("su", "su", "pm", "install", Environment.getExternalStoragePublicDirectory(f_path).toString() + "/V4A.apk");
            }
            try {
                pba.start();
                Log.d(TAG, "install_pm: Installed");
            } catch (Exception e) {
                Log.e(TAG, "install_pm: Not Installed");
            }
        } else if (checkConnect()) {
            Snackbar.make(getView(), R.string.download_summary, Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
            if (!detect_file(file_apk)) {
                download_file(Uri.parse(uri_apk));
            }
        } else {
            Snackbar.make(getView(), R.string.checkconnect, Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
        }
    }

    //Installer by Recovery Mode
    private void install_re() {
        // Both the script and the zip must be present, but only the script is run, with sh under
        // su, and it is not waited on.
        if (detect_file(file_bash) & detect_file(file_v4a)) {

            ProcessBuilder pba = new ProcessBuilder("su", "su", "sh", Environment.getExternalStoragePublicDirectory(f_path).toString() + "/install_" + Build.DEVICE + ".sh");
            try {
                pba.start();
            } catch (IOException e) {
                Log.e(TAG, "install_re: Not Installed");
            }

        } else if (checkConnect()) {
            Snackbar.make(getView(), R.string.download_summary, Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
            // The zip is fetched first; when it finishes, the receiver fetches the script if it is
            // missing, then calls install_re. For example, with neither file present: the zip
            // downloads, then the script downloads, then the script runs.
            if (!detect_file(file_v4a)) {
                download_file(Uri.parse(uri_v4a));
            } else {
                download_file(Uri.parse(uri_bash));
            }
        } else {
            Snackbar.make(getView(), R.string.checkconnect, Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
        }
    }

    public String filename;
    /**
     * -1 until download_file first runs; a broadcast with no id extra would also give -1 and
     * match, but filename is still null then, so the receiver returns.
     */
    long latestId = -1;

    /**
     * Moves to the next step based on the file extension: an .apk retries install_pm, a .zip
     * fetches the script or installs, and an .sh installs.
     */
    BroadcastReceiver completeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Only the latest download started from here
            if (filename == null || intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != latestId) {
                return;
            }
            if (filename.endsWith(".apk")) {
                install_pm();
            } else if (filename.endsWith(".zip")) {
                if (!detect_file(file_bash)) {
                    download_file(Uri.parse(uri_bash));
                } else {
                    install_re();
                }
            } else if (filename.endsWith(".sh")) {
                install_re();
            }
        }
    };

    public void download_file(Uri uri) {
        DownloadManager downloadManager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);

        // The last path segment becomes both the saved file name and the filename field, for
        // example V4A.apk from the APK URL.
        List<String> pathSegments = uri.getPathSegments();


        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setTitle("Viper4Android Installer");
        request.setDestinationInExternalPublicDir(f_path, pathSegments.get(pathSegments.size() - 1));
        // Creates the folder before the request is enqueued so DownloadManager has a directory to
        // write into.
        Environment.getExternalStoragePublicDirectory(f_path).mkdirs();
        filename = pathSegments.get(pathSegments.size() - 1);
        // filename is set just before this, so it already matches this download when its
        // completion broadcast arrives.
        latestId = downloadManager.enqueue(request);
    }

    private void checkPermission() {

        // Runtime permissions exist only from Marshmallow; below it the manifest grant applies and
        // nothing is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    || getActivity().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                }
                // Asks for both storage permissions with request code 100; the request is
                // asynchronous, so the caller carries on before the user answers.
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
            }
        }
    }

    private boolean checkConnect() {
        ConnectivityManager manager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Either network type may be missing on the device
        return (wifi != null && wifi.isConnected()) || (mobile != null && mobile.isConnected());
    }
}
