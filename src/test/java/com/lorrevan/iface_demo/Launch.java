/*
 * Grants the camera, network and storage permissions before building MainActivity, so the activity
 * finds them already granted. It then polls the main looper for up to 120 seconds until any dialog
 * shows. Finally it prints every visible text of the window and of the dialogs, renders both into
 * a PNG and prints that file's absolute path.
 */
package com.lorrevan.iface_demo;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * The README's start command (left out of the test run): launches MainActivity as a user would,
 * with the manifest's permissions granted, lets activation finish, prints the texts on screen and
 * of any dialog and writes the window to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void launch() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.INTERNET, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The wait result is ignored, so after a timeout the texts and picture are still produced.
        Screens.waitFor(() -> !Screens.dialogs().isEmpty(), 120_000);
        System.out.println("=== screen ===");
        for (String text : Screens.texts(activity.getWindow().getDecorView())) {
            System.out.println(text);
        }
        System.out.println("=== dialogs ===");
        for (String text : Screens.dialogTexts()) {
            System.out.println(text);
        }
        File png = Screens.writePng(activity, new File("target/screen.png"));
        System.out.println("=== picture: " + png.getAbsolutePath() + " ===");
    }
}
