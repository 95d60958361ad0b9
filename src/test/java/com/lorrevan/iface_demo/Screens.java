/*
 * Lets tests inspect and wait on a Robolectric screen. waitFor drives the main looper while
 * polling a condition, and texts walks a view tree. dialogs and dialogTexts do the same for the
 * dialogs still showing, and writePng combines the window and those dialogs into one image.
 */
package com.lorrevan.iface_demo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Test helper: reads what a screen shows (texts of the window and of the dialogs shown), waits for
 * work done on other threads and writes the window as a PNG.
 */
public final class Screens {
    private Screens() {
    }

    /** Runs the main looper until the condition holds or the time is out. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // The looper is idled before each check, so even a condition that already holds first
            // flushes pending main-thread work. The 20 ms sleep gives other threads time between
            // polls.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                // Returns false on timeout, and also below when the sleep is interrupted.
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** The texts of the visible TextViews (buttons and edits too) under the view, in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // A view that is INVISIBLE or GONE is skipped along with its whole subtree, so hidden
        // children never add text.
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and edit fields are TextView subclasses, so they are caught here too; empty
        // texts are left out.
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                out.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** The dialogs shown now. */
    public static List<Dialog> dialogs() {
        List<Dialog> shown = new ArrayList<>();
        // The shadow's list can still hold dialogs closed since, so only those showing now are
        // kept.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                shown.add(dialog);
            }
        }
        return shown;
    }

    /** The texts of every dialog shown now. */
    public static List<String> dialogTexts() {
        List<String> out = new ArrayList<>();
        for (Dialog dialog : dialogs()) {
            out.addAll(texts(dialog.getWindow().getDecorView()));
        }
        return out;
    }

    /** Draws the activity's window and the dialogs over it into a PNG file. */
    public static File writePng(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        // Clamped to 1 because Bitmap.createBitmap rejects a zero size, which a window that was
        // never laid out would give.
        int width = Math.max(root.getWidth(), 1);
        int height = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        for (Dialog dialog : dialogs()) {
            View decor = dialog.getWindow().getDecorView();
            // Each dialog dims what lies under it with translucent black and is drawn centred: for
            // a 480-wide window and a 400-wide dialog the offset is 40.
            canvas.drawColor(0x66000000);
            int save = canvas.save();
            canvas.translate((width - decor.getWidth()) / 2f, (height - decor.getHeight()) / 2f);
            decor.draw(canvas);
            // Restoring undoes the translation, so the next dialog is centred from the origin
            // again.
            canvas.restoreToCount(save);
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
