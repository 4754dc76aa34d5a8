/*
 * A manual driver rather than an assertion: it loops on Device.idleUntil, whose condition fires on
 * any change worth printing, and then prints and presses. A change is new dialog text, a new
 * toast, a started activity, or the button for the next queued label appearing. The fields
 * remember what has already been printed, so each change appears once. The loop ends when
 * idleUntil runs its 10 seconds with nothing new.
 */
package org.cocos2dx.cpp;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.stream.Stream;

import org.cocos2dx.cpp.download.GameVersionFile;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import server.GameServer;

/**
 * The start, not a test: launches CoverActivity as Android launches its launcher, against the stand-in game server
 * over the folder -Dfolder, presses the dialog buttons that -Dpress names (labels, comma-separated, in order) and
 * prints what the screen shows each time it changes; when the screen has stayed still for 10 seconds,
 * lists the files on the SD card. With -Dmain=true it runs GameVersionFile.main instead.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Labels are used front to back, and each waits until its button shows, so later labels wait
     * behind it.
     */
    final Deque<String> press = new ArrayDeque<>();
    /**
     * The screen text last printed, which dialog() is compared against so that only changes print.
     */
    String dialog = "no dialog";
    /**
     * How many toasts have been printed so far; it indexes the list of shown toasts.
     */
    int toasts = 0;

    @Test
    public void start() throws Exception {
        HttpServer server = GameServer.start(new File(System.getProperty("folder")));
        // Empty pieces are dropped, so an unset -Dpress or a trailing comma adds no label.
        Arrays.stream(System.getProperty("press", "").split(",")).filter(label -> !label.isEmpty()).forEach(press::add);
        // Boolean.getBoolean reads the system property and is true only for "true", in any case.
        if (Boolean.getBoolean("main")) {
            GameVersionFile.main(new String[0]);
            server.stop(0);
            return;
        }
        Device.launch();
        // When 10 seconds pass with none of these changes, idleUntil answers false and the screen
        // counts as still.
        while (Device.idleUntil(() -> !dialog().equals(dialog) || shadowOf(app).getShownToasts().size() != toasts
                || shadowOf(app).peekNextStartedActivity() != null || (!press.isEmpty() && Device.button(press.peek()) != null))) {
            if (!dialog().equals(dialog)) {
                dialog = dialog();
                System.out.println(dialog);
            }
            List<Toast> shown = shadowOf(app).getShownToasts();
            for (; toasts < shown.size(); toasts++) {
                // The toast text is read from the shadow's private field by reflection.
                System.out.println("toast: " + ReflectionHelpers.getField(shadowOf(shown.get(toasts)), "text"));
            }
            // Drains every activity started since the last pass, printing each one once.
            for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
                System.out.println("activity: " + started.getComponent() + " action " + started.getAction() + " data "
                        + started.getData() + " type " + started.getType() + " extras " + started.getExtras());
            }
            if (!press.isEmpty() && Device.button(press.peek()) != null) {
                System.out.println("press: " + press.peek());
                // The label is polled only after its button was found, so the queue shrinks by one
                // press per pass.
                Device.button(press.poll()).performClick();
            }
        }
        // Any labels left in the queue never had a button shown.
        System.out.println(press.isEmpty() ? "still" : "still; not shown: " + press);
        try (Stream<Path> files = Files.walk(Environment.getExternalStorageDirectory().toPath())) {
            files.filter(Files::isRegularFile).forEach(file -> System.out.println("sd card: " + file));
        }
        server.stop(0);
    }

    /**
     * Renders the dialog on top, e.g. "dialog: T | M | [OK]" for one button; the same text serves
     * both printing and change detection.
     */
    String dialog() {
        AlertDialog shown = Device.dialog();
        if (shown == null) {
            return "no dialog";
        }
        // The message view can be absent, and then the message part is left empty.
        TextView message = shown.findViewById(android.R.id.message);
        StringBuilder text = new StringBuilder("dialog: " + shadowOf(shown).getTitle() + " | "
                + (message == null ? "" : message.getText()) + " |");
        for (Button button : Device.buttons()) {
            text.append(" [").append(button.getText()).append("]");
        }
        return text.toString();
    }
}
