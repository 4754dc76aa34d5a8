/*
 * Robolectric tests of the update paths, each serving files from the temporary folder, launching
 * CoverActivity and pressing dialog buttons through press. A forced resource update must download
 * and unpack each newer zip in order, then enter the game. An optional one can be declined. A
 * newer APK is downloaded and handed to the package installer, and a missing APK is reported in a
 * toast.
 */
package org.cocos2dx.cpp;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.KoOne.ledi.R;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class UpdateTest extends ServerTestBase {
    static final String APK = "1,1.0," + url("game.apk") + ",1";

    /** Serves a zip of name, its entries given as path, content, path, content... */
    void zip(String name, Object... entries) throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(served.getRoot(), name)))) {
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry((String) entries[i]));
                // A String is written as UTF-8 and anything else as raw bytes; an empty string
                // gives an empty entry, as for the folder "img/".
                zip.write(entries[i + 1] instanceof String ? ((String) entries[i + 1]).getBytes(UTF_8) : (byte[]) entries[i + 1]);
            }
        }
    }

    /** Presses the button label once it shows; answers the title of its dialog. */
    String press(String label) throws Exception {
        // Fails with the label as the message if its button does not show within 10 seconds.
        assertTrue(label, Device.idleUntil(() -> Device.button(label) != null));
        // The title is read before the click, because clicking may dismiss the dialog.
        String title = shadowOf(Device.dialog()).getTitle().toString();
        Device.button(label).performClick();
        return title;
    }

    @Test
    public void forcedResourceUpdateUnpacksEachNewerZipThenEntersGame() throws Exception {
        // The real native library is read from java.library.path, so the test needs it there.
        byte[] so = Files.readAllBytes(Paths.get(System.getProperty("java.library.path"), CoverActivity.SO_FILE_NAME));
        // res2 carries the native library, which the launcher must copy to its private path, as
        // the last assert checks.
        zip("res2.zip", "img/", "", "img/a.png", "a2", CoverActivity.SO_FILE_NAME, so);
        zip("res3.zip", "img/a.png", "a3", "data/b.txt", "b3");
        // Version 2 is forced and 3 optional; one confirm brings both, which res3's "a3" replacing
        // res2's "a2" shows.
        versionList(APK, "2,1.1," + url("res2.zip") + ",1", "3,1.2," + url("res3.zip") + ",0");
        Device.launch();
        assertEquals("资源更新", press("确定"));

        Intent game = started();
        assertEquals(AppActivity.class.getName(), game.getComponent().getClassName());
        assertEquals(folder.getPath() + "/", game.getStringExtra(CoverActivity.KEY_RESOURCE));
        // "a3" shows res3 was unpacked after res2 and replaced the existing file.
        assertEquals("a3", Files.readString(new File(folder, "img/a.png").toPath()));
        assertEquals("b3", Files.readString(new File(folder, "data/b.txt").toPath()));
        // The downloaded zips must be gone once unpacked.
        assertFalse(new File(folder, "res2.zip").exists() || new File(folder, "res3.zip").exists());
        // The stored version becomes the highest order applied.
        assertEquals(3, storedVersion());
        assertArrayEquals(so, Files.readAllBytes(Paths.get(AppHelper.getSoLibPath(app, CoverActivity.SO_FILE_NAME))));
    }

    @Test
    public void optionalResourceUpdateCanBeDeclined() throws Exception {
        versionList(APK, "2,1.1," + url("res2.zip") + ",1");
        Device.launch();
        assertEquals("资源更新", press("确定"));
        // Declining at the confirmation dialog skips the download.
        assertEquals("资源更新确认", press("否"));

        assertEquals(AppActivity.class.getName(), started().getComponent().getClassName());
        // The folder holds a single entry, so no zip was fetched or unpacked.
        assertEquals(1, folder.list().length);
    }

    @Test
    public void newerApkIsDownloadedAndInstalled() throws Exception {
        // 300000 bytes are enough for several progress reports, and the one marked byte lets the
        // comparison catch misplaced data.
        byte[] apk = new byte[300000];
        apk[12345] = 7;
        Files.write(new File(served.getRoot(), "game2.apk").toPath(), apk);
        // The APK line comes first; order 2 is above the installed 1, and its flag 0 brings the
        // title "有新版本需要更新" where the 1 in the next test brings "有新版本可以更新".
        versionList("2,1.1," + url("game2.apk") + ",0", APK);
        Device.launch();
        assertEquals("有新版本需要更新", press("确定"));

        Intent install = started();
        // The download dialog is still the latest dialog when the installer is started.
        assertEquals(app.getString(R.string.download_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The install intent's data path points at the downloaded file, which must match what was
        // served byte for byte.
        assertArrayEquals(apk, Files.readAllBytes(Paths.get(install.getData().getPath())));
    }

    @Test
    public void missingApkShowsWhy() throws Exception {
        versionList("2,1.1," + url("missing.apk") + ",1", APK);
        Device.launch();
        assertEquals("有新版本可以更新", press("确定"));
        // The failure reaches the player as a toast that names the missing file.
        assertTrue(Device.idleUntil(() -> ShadowToast.shownToastCount() > 0));
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("missing.apk"));
    }
}
