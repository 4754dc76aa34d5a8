package org.cocos2dx.cpp;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The device's and the finger's part, for the tests and the start: SD card, launcher, main looper, dialog buttons. */
public class Device {

    public static CoverActivity launch() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), CoverActivity.class);
        return Robolectric.buildActivity(CoverActivity.class, intent).setup().get();
    }

    /** Runs the main looper, and lets downloads go on, until done holds (true) or 10 seconds pass (false). */
    public static boolean idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.interrupted(); // ApkDownUI interrupts the main thread when the APK is in
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** The dialog on top, null when none is showing. */
    public static AlertDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    /** The visible buttons of the dialog on top: positive, negative, neutral. */
    public static List<Button> buttons() {
        List<Button> buttons = new ArrayList<>();
        AlertDialog dialog = dialog();
        for (int which = DialogInterface.BUTTON_POSITIVE; dialog != null && which >= DialogInterface.BUTTON_NEUTRAL; which--) {
            Button button = dialog.getButton(which);
            if (button != null && button.getVisibility() == Button.VISIBLE) {
                buttons.add(button);
            }
        }
        return buttons;
    }

    /** The button of the dialog on top that bears label, null when there is none. */
    public static Button button(String label) {
        return buttons().stream().filter(button -> label.contentEquals(button.getText())).findFirst().orElse(null);
    }
}
