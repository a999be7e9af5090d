package com.zenlelor.nusdk.livetuning;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zenlelor.nusdk.core.NuCoreReflection;
import com.zenlelor.util.log.UtilLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipFile;

/**
 * Runs a live-tuning update on the busy screen the caller opened: the package is downloaded into
 * the temp directory (paused while the wifi dialog asks, when not on wifi), then unzipped into the
 * download directory, with progress on the busy screen; complete() ends it, or cancel() on
 * failure or when the user cancels.
 */
public class LiveTuningUpdateManager {
    /** Hears the busy screen's start, progress and states. */
    public static BusyStateListener listener = null;

    private static String strDownloadDir = null;
    private static String strTempDir = null;

    private static final Object pauseLock = new Object();
    private static boolean bPaused = false;

    /**
     * Places both directories under the app's external files directory. NuCore.init calls it, so
     * UniteFiles finds them before any update has run.
     */
    public static void setDirectories(Context context) {
        strDownloadDir = NuCoreReflection.getExternalFilesDir(context, "LiveTuning").getAbsolutePath();
        strTempDir = NuCoreReflection.getExternalFilesDir(context, "LiveTuningTemp").getAbsolutePath();
    }

    public static String getDownloadDirAbsolutePath() {
        return strDownloadDir;
    }

    public static String getTempDirAbsolutePath() {
        return strTempDir;
    }

    public static void pauseDownload() {
        synchronized (pauseLock) {
            bPaused = true;
        }
    }

    public static void resumeDownload() {
        synchronized (pauseLock) {
            bPaused = false;
            pauseLock.notifyAll();
        }
    }

    /**
     * Starts the update of the package at packageUrl on a thread of its own. The busy screen must
     * be open (BusyStateActivity.init and startBusyActivity).
     */
    public static void startUpdate(final String packageUrl) {
        new Thread("NuSdk.LiveTuning") {
            @Override
            public void run() {
                try {
                    File zip = download(packageUrl);
                    if (zip != null && install(zip)) {
                        BusyStateActivity.complete();
                        return;
                    }
                } catch (Exception e) {
                    UtilLog.e("LiveTuning", "update failed: " + e);
                }
                BusyStateActivity.cancel();
            }
        }.start();
    }

    /**
     * @return the downloaded package, or null when the user cancelled
     */
    private static File download(String packageUrl) throws Exception {
        BusyStateActivity.startProgress(true);

        ConnectivityManager connManager = (ConnectivityManager) BusyStateActivity.busyActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifi == null || !wifi.isConnectedOrConnecting()) {
            // Paused here and not only once the dialog's runnable runs, so nothing is downloaded
            // before the user answers.
            pauseDownload();
            BusyStateActivity.showWifiDialog();
        }

        HttpURLConnection connection = (HttpURLConnection) new URL(packageUrl).openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new Exception("server answered " + connection.getResponseCode());
            BusyStateActivity.setMaxProgress(Math.max(connection.getContentLength(), 0));

            File zip = new File(strTempDir, new File(new URL(packageUrl).getPath()).getName());
            zip.getParentFile().mkdirs();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(zip);
            try {
                byte[] buffer = new byte[8192];
                long total = 0;
                for (int read; (read = in.read(buffer)) != -1;) {
                    waitWhilePaused();
                    if (BusyStateActivity.m_bCancelPressed)
                        return null;
                    out.write(buffer, 0, read);
                    total += read;
                    BusyStateActivity.setCurrentProgress(total);
                }
            } finally {
                out.close();
                in.close();
            }
            return zip;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * @return false when the user cancelled or not every file of the package was written
     */
    private static boolean install(File zip) throws Exception {
        BusyStateActivity.startProgress(false);

        // A package that is no zip fails here; unzip throws for an entry it cannot write or
        // refuses.
        new ZipFile(zip).close();
        Decompress decompress = new Decompress(zip.getAbsolutePath(), strDownloadDir);
        long total = decompress.getUncompressedTotalSize();
        BusyStateActivity.setMaxProgress(total);
        final long[] installed = { 0 };
        decompress.setListener(new DecompressListener() {
            public void onProgressChanged(byte[] buffer, int size, long entrySize) {
                installed[0] += size;
                BusyStateActivity.setCurrentProgress(installed[0]);
            }
        });
        decompress.unzip();
        zip.delete();
        return !BusyStateActivity.m_bCancelPressed && installed[0] == total;
    }

    private static void waitWhilePaused() throws InterruptedException {
        synchronized (pauseLock) {
            while (bPaused)
                pauseLock.wait();
        }
    }
}
