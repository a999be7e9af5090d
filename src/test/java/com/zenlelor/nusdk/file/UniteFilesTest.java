/*
 * Tests where UniteFiles puts files for each storage code and how its download cache behaves.
 * startOnSdCard points external storage at mnt/sdcard inside a temporary folder. startCore runs
 * NuCore.init against a StandInServer, so LiveTuningUpdateManager's download and temp dirs exist
 * before the live-tuning codes are used. The tests compare createFile paths and round-trip text
 * through the stream factories. They also check that a download is stored under the CRC32 of its
 * name and that the cache is trimmed by age.
 */
package com.zenlelor.nusdk.file;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.syravan.mbedemo.MBE;
import com.syravan.mbedemo.R;
import com.zenlelor.nusdk.core.Config;
import com.zenlelor.nusdk.core.NuCore;
import com.zenlelor.nusdk.livetuning.LiveTuningUpdateManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.CRC32;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class UniteFilesTest {
    /**
     * A fresh folder for each test, so the fake SD card starts empty.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** External storage on an SD card at mnt/sdcard. */
    private Activity startOnSdCard() throws Exception {
        File sdcard = new File(tmp.getRoot(), "mnt/sdcard");
        sdcard.mkdirs();
        // Set before the activity is built, so its external dirs resolve under the card; the first
        // test checks this through expected[1]'s path.
        ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(sdcard.toPath());
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** NuCore.init as the game calls it, which sets the live-tuning dirs. */
    private static void startCore(Activity activity) throws Exception {
        NuCore.init(new NuCore.ConfigInfo(MBE.class, R.drawable.icon, "1.0.1", "YOUR_NUCORE_APP_ID", Config.eMarket.Google), activity, null);
        // Polls for up to 10 seconds, idling the main looper every 50 ms, because init completes
        // in the background.
        for (long end = System.currentTimeMillis() + 10000; !NuCore.isInitSuccessfull() && System.currentTimeMillis() < end; Thread.sleep(50))
            shadowOf(Looper.getMainLooper()).idle();
        assertTrue(NuCore.isInitSuccessfull());
    }

    /**
     * Closes the stream it is given, so callers can pass a fresh stream inline.
     */
    private static String read(FileInputStream in) throws Exception {
        try (FileInputStream stream = in) {
            return new String(stream.readAllBytes(), "UTF-8");
        }
    }

    /**
     * CRC32 held as an unsigned value in a long, the same form used for cache file names.
     */
    private static long crc(byte[] bytes) {
        CRC32 crc = new CRC32();
        crc.update(bytes);
        return crc.getValue();
    }

    @Test
    public void filesLandInEachStorageAndDownloadsAreCachedUnderTheirCrc() throws Exception {
        StandInServer server = StandInServer.start(StandInServer.PORT);
        try {
            Activity ctx = startOnSdCard();
            startCore(ctx);
            String live = LiveTuningUpdateManager.getDownloadDirAbsolutePath(), temp = LiveTuningUpdateManager.getTempDirAbsolutePath();
            // Parallel arrays pairing each storage code with where its file must land.
            // FILES_PUBLIC turns levelTB into getExternalFilesDir's argument, both caches drop the
            // folder, and the live-tuning codes keep the whole relative path.
            int[] types = { UniteFiles.FILES_PRIVATE, UniteFiles.FILES_PUBLIC, UniteFiles.CACHE_PRIVATE, UniteFiles.CACHE_PUBLIC,
                    UniteFiles.LIVE_TUNING, UniteFiles.LIVE_TUNING_TEMP };
            File[] expected = { new File(ctx.getFilesDir(), "bg.txt"), new File(ctx.getExternalFilesDir("levelTB"), "bg.txt"),
                    new File(ctx.getCacheDir(), "bg.txt"), new File(ctx.getExternalCacheDir(), "bg.txt"),
                    new File(live, "levelTB/bg.txt"), new File(temp, "levelTB/bg.txt") };
            for (int i = 0; i < types.length; i++) {
                // openFileOutput takes bare names only
                String name = types[i] == UniteFiles.FILES_PRIVATE ? "bg.txt" : "levelTB/bg.txt";
                assertEquals(expected[i], UniteFiles.createFile(ctx, name, types[i]));
                try (FileOutputStream out = UniteFiles.createFileOutputStream(ctx, name, types[i], false)) {
                    out.write(("storage " + types[i]).getBytes("UTF-8"));
                }
                // Reading back the text just written shows that the output and input streams
                // resolve to the same file.
                assertEquals("storage " + types[i], read(UniteFiles.createFileInputStream(ctx, name, types[i])));
            }
            assertTrue(expected[1].getPath().contains("mnt/sdcard"));

            byte[] level = "level data".getBytes("UTF-8");
            server.putFile("level.dat", level);
            assertTrue(UniteFiles.downloadToCache(ctx, server.fileUrl("level.dat"), "level.dat", UniteFiles.CACHE_PUBLIC));
            // The cache file is named after the CRC32 of the name "level.dat", not of its
            // contents; the contents' CRC is checked separately with CRC_calc32_File.
            File cached = new File(ctx.getExternalCacheDir(), Long.toString(crc("level.dat".getBytes("UTF-8"))));
            assertEquals("level data", new String(Files.readAllBytes(cached.toPath()), "UTF-8"));
            assertEquals(crc(level), UniteFiles.CRC_calc32_File(cached));
            assertEquals("level data", read(UniteFiles.getDownloadedFileFromCache(ctx, "level.dat", UniteFiles.CACHE_PUBLIC)));
            // a download the server refuses fails and leaves nothing to look up
            assertFalse(UniteFiles.downloadToCache(ctx, server.fileUrl("gone.dat"), "level.dat", UniteFiles.CACHE_PUBLIC));
            assertNull(UniteFiles.getDownloadedFileFromCache(ctx, "level.dat", UniteFiles.CACHE_PUBLIC));
        } finally {
            server.stop();
        }
    }

    @Test
    public void publicStorageOffTheCardIsPrivate() throws Exception {
        Activity ctx = Robolectric.buildActivity(Activity.class).setup().get();
        // setDirectories alone sets the live-tuning dirs, without NuCore.init or an SD card.
        LiveTuningUpdateManager.setDirectories(ctx);
        assertFalse(LiveTuningUpdateManager.getDownloadDirAbsolutePath().contains("mnt/sdcard"));
        // Off the card, public codes are expected to fall back to internal storage. FILES_PUBLIC
        // keeps the relative path under getFilesDir, while CACHE_PUBLIC keeps only the file name
        // under getCacheDir.
        assertEquals(new File(ctx.getFilesDir(), "levelTB/bg.txt"), UniteFiles.createFile(ctx, "levelTB/bg.txt", UniteFiles.FILES_PUBLIC));
        assertEquals(new File(ctx.getCacheDir(), "bg.txt"), UniteFiles.createFile(ctx, "levelTB/bg.txt", UniteFiles.CACHE_PUBLIC));
    }

    @Test
    public void cacheRules() throws Exception {
        Activity ctx = startOnSdCard();
        File old = new File(ctx.getExternalCacheDir(), "old.bin"), recent = new File(ctx.getExternalCacheDir(), "recent.bin");
        // Two 6000-byte files make 12000 bytes. Once the file backdated by a minute is removed,
        // 6000 bytes remain, which is under the limit.
        Files.write(old.toPath(), new byte[6000]);
        Files.write(recent.toPath(), new byte[6000]);
        old.setLastModified(System.currentTimeMillis() - 60000);
        // over 10 KB: the oldest goes until the rest fits
        assertTrue(UniteFiles.cleanExternalCache(ctx));
        assertFalse(old.exists());
        assertTrue(recent.exists());
        // A second clean has nothing to remove and is expected to return false.
        assertFalse(UniteFiles.cleanExternalCache(ctx));
        Files.write(new File(ctx.getCacheDir(), "small.bin").toPath(), new byte[100]);
        // 100 bytes in the internal cache is under the limit, so nothing is removed.
        assertFalse(UniteFiles.cleanInternalCache(ctx));

        assertNull(UniteFiles.getDownloadedFileFromCache(ctx, "never-downloaded", UniteFiles.CACHE_PRIVATE));
        // old was deleted above, so -1 is expected for a file that does not exist.
        assertEquals(-1, UniteFiles.CRC_calc32_File(old));
        try {
            // FILES_PRIVATE is not a cache code, so it is expected to be rejected.
            UniteFiles.downloadToCache(ctx, "http://127.0.0.1/", "x", UniteFiles.FILES_PRIVATE);
            fail("only cache storage takes downloads");
        } catch (IllegalArgumentException expected) {
        }
        try {
            UniteFiles.createFile(ctx, "x", UniteFiles.LIVE_TUNING_TEMP + 1);
            fail("storage codes end at LIVE_TUNING_TEMP");
        } catch (IllegalArgumentException expected) {
        }
    }
}
