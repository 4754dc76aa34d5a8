/*
 * Robolectric tests of the launch through CoverActivity against a served version list. An
 * up-to-date list enters the game. A missing network or a silent server brings a dialog whose
 * retry button then gets through. The rest cover how VersionData parses a line and how
 * GameVersionFile keeps only newer lines and decides whether the update is forced. Each list puts
 * the APK line first and resource lines after it.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.cpp.download.GameVersionFile;
import org.cocos2dx.cpp.download.VersionData;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import server.GameServer;

public class LauncherTest extends ServerTestBase {
    /**
     * A line holds order, version name, URL and a flag that VersionData.is_jump reads as 1 true, 0
     * false; order 1 is what a fresh launch stores as current, so these lists offer no update.
     */
    static final String APK = "1,1.0," + url("game.apk") + ",1";
    static final String RES = "1,1.0," + url("res1.zip") + ",1";

    /** The single start of the game, whose resource folder must be the channel's. */
    void assertEnteredGame() throws Exception {
        Intent started = started();
        assertEquals(AppActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(folder.getPath() + "/", started.getStringExtra(CoverActivity.KEY_RESOURCE));
        // Nothing else may be queued, so the game was started exactly once.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void upToDateLaunchEntersTheGame() throws Exception {
        versionList(APK, RES);
        Device.launch();
        assertEquals(1, storedVersion());
        // The stored version 1 and the toast show the list held nothing newer.
        assertEquals("当前游戏为最新版本, 无需更新!!", ShadowToast.getTextOfLatestToast());
        assertEnteredGame();
    }

    @Test
    public void noNetworkAsksToCheckAgain() throws Exception {
        versionList(APK, RES);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network the launcher's check fails; the saved info is put back before the
        // retry.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Device.launch();
        assertEquals("网络问题", shadowOf(Device.dialog()).getTitle());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        Device.button("检测网络").performClick();
        assertEnteredGame();
    }

    @Test
    public void silentServerAsksToCheckAgain() throws Exception {
        versionList(APK, RES);
        // Stopping the server makes the version request fail; a new server over the same folder
        // answers the retry.
        server.stop(0);
        Device.launch();
        assertEquals("检测版本出错", shadowOf(Device.dialog()).getTitle());

        server = GameServer.start(served.getRoot());
        Device.button("重新检测").performClick();
        assertEnteredGame();
    }

    @Test
    public void mainPrintsTheVersionList() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            versionList(APK, "2,1.1," + url("res2.zip") + ",1");
            GameVersionFile.main(new String[0]);
            // This resource line lacks the flag, so this run prints only false, where the first
            // printed the fields and then true.
            versionList(APK, "2,1.1," + url("res2.zip"));
            GameVersionFile.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertEquals("2  1.1  " + url("res2.zip") + "  true  \ntrue\nfalse\n", printed.toString("UTF-8"));
    }

    @Test
    public void versionLineSaysForcedOrOptional() {
        VersionData data = new VersionData();
        assertTrue(data.parse("3,1.2," + url("res3.zip") + ",1"));
        assertTrue(data.is_jump());
        assertTrue(data.parse("3,1.2," + url("res3.zip") + ",0"));
        assertFalse(data.is_jump());
        // Three fields are rejected, because the flag is required.
        assertFalse(data.parse("3,1.2," + url("res3.zip")));
    }

    @Test
    public void onlyNewerVersionsCountAndOneForcedForcesAll() throws Exception {
        // With version 2 installed, order 2 is not newer, so only 3 and 4 are kept.
        CoverActivity._version_code = 2;
        GameVersionFile versions = GameVersionFile.getInstance();
        versionList(APK, "2,1.1,a,1", "3,1.2,b,1", "4,1.3,c,0");
        assertTrue(versions.requestVersions(CHANNEL));
        List<Integer> newer = new ArrayList<>();
        versions.getVersionData().forEach(data -> newer.add(data.get_order()));
        assertEquals(List.of(3, 4), newer);
        // With 3 forced and 4 optional, the list as a whole is not forced.
        assertFalse(versions.isJumpVersion());

        versionList(APK, "2,1.1,a,0", "3,1.2,b,1");
        assertTrue(versions.requestVersions(CHANNEL));
        // Order 2 no longer counts, so its 0 is ignored and the one newer line, which is forced,
        // makes the list forced.
        assertTrue(versions.isJumpVersion());

        versionList(APK, "2,1.1,a,1");
        assertTrue(versions.requestVersions(CHANNEL));
        // No line is newer than 2, so the installed version is the last.
        assertTrue(versions.isLastVersion());
    }

    @Test
    public void folderIsResetUnlessAnUpdateRaisedTheStoredVersion() throws Exception {
        versionList(APK, RES);
        File kept = new File(folder, "img/kept.png");
        kept.getParentFile().mkdirs();
        kept.createNewFile();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(folder, CHANNEL + ".data")))) {
            // Writes a stored version of 5 as a big-endian int, above what this launch installs,
            // and the folder's files survive.
            out.writeInt(5);
        }
        Device.launch();
        assertTrue(kept.exists());

        forget();
        // With 5 installed, the stored 5 is no longer above it, so the launch clears the folder
        // and stores 5 again.
        CoverActivity._version_code = 5;
        Device.launch();
        assertFalse(kept.exists());
        assertEquals(5, storedVersion());
    }
}
