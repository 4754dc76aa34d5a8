package org.cocos2dx.cpp;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.cocos2dx.cpp.download.GameVersionFile;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.GameServer;

/** Serves a fresh folder with the stand-in game server and forgets the app's statics of an earlier test. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {
    public static final String CHANNEL = "1_zhiyifu_";

    @Rule public TemporaryFolder served = new TemporaryFolder();
    protected HttpServer server;
    protected final Application app = RuntimeEnvironment.getApplication();
    protected final File folder = new File(Environment.getExternalStorageDirectory(), CHANNEL);

    @Before
    public void serve() throws Exception {
        forget();
        server = GameServer.start(served.getRoot());
    }

    /** Forgets the channel, the installed version and the stored version, as a new process would. */
    protected void forget() throws Exception {
        CoverActivity._channel = "";
        CoverActivity._version_code = -1;
        Field instance = GameVersionFile.class.getDeclaredField("_instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /** Writes the channel's version list: the APK line, then the resource lines. */
    protected void versionList(String... lines) throws Exception {
        Files.write(new File(served.getRoot(), CHANNEL + ".txt").toPath(), String.join("\n", lines).getBytes(UTF_8));
    }

    /** The next activity that the app starts, once it does. */
    protected Intent started() throws Exception {
        assertTrue(Device.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null));
        return shadowOf(app).getNextStartedActivity();
    }

    protected int storedVersion() throws Exception {
        try (DataInputStream in = new DataInputStream(new FileInputStream(new File(folder, CHANNEL + ".data")))) {
            return in.readInt();
        }
    }

    protected static String url(String name) {
        return "http://127.0.0.1/" + name;
    }
}
