package com.bravitra.overimagine.viper4androidinstaller;

import android.app.DownloadManager;
import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/**
 * Stand-in for the phone's storage as this app (target SDK 23, legacy external storage) sees it.
 * Robolectric models apps that target Android 10 or later: it resolves "/V4AInstaller" to the
 * machine's root and refuses a non-standard public folder in DownloadManager. Registered with
 * shadows= in robolectric.properties, so every run, the start included, has it.
 */
@Implements(Environment.class)
public class ShadowLegacyStorage extends ShadowEnvironment {

    @Implementation
    protected static File getExternalStoragePublicDirectory(String type) {
        return new File(Environment.getExternalStorageDirectory(), type);
    }

    @Implements(DownloadManager.Request.class)
    public static class Request extends ShadowDownloadManager.ShadowRequest {
        @RealObject
        private DownloadManager.Request request;

        @Implementation
        protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) {
            File dir = Environment.getExternalStoragePublicDirectory(dirType);
            dir.mkdirs();
            setDestinationFromBase(dir, subPath);
            return request;
        }
    }
}
