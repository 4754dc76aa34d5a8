package org.cocos2dx.cpp;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.cocos2dx.cpp.download.GameVersionFile;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.GameServer;

/** Serves a fresh folder with the stand-in game server and forgets the app's statics of an earlier test. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {
    public static final String CHANNEL = "1_zhiyifu_";

    @Rule public TemporaryFolder served = new TemporaryFolder();
    protected HttpServer server;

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

    protected static String url(String name) {
        return "http://127.0.0.1/" + name;
    }
}
