/*
 * Brings MainActivity up under Robolectric with the face SDK ready to use, and registers fake
 * cameras with Robolectric's camera shadows. startActivated grants the permissions, builds the
 * activity and waits for the refusal dialog. It then dismisses every dialog, calls activate and
 * feeds the menu a granted permission result. Finally it treats an empty dialog list as the sign
 * that initialisation has ended. menu and activate also work on their own, and camera tests call
 * addCamera before or during a session.
 */
package com.lorrevan.iface_demo.fragment;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Size;

import com.lorrevan.faceSDK.FacePredictor;
import com.lorrevan.iface_demo.MainActivity;
import com.lorrevan.iface_demo.R;
import com.lorrevan.iface_demo.Screens;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.lang.reflect.Field;

/**
 * Test helper: starts the app as a user would, lets the licence check refuse activation, then sets
 * FacePredictor.mActive and MainMenuFragment.mActive to 0 and grants the permissions through the
 * menu, which initialises the SDK as the app does.
 */
public final class AppSession {
    private AppSession() {
    }

    public static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.INTERNET,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /** The app started behind the refused licence check, its SDK initialised from the menu. */
    public static ActivityController<MainActivity> startActivated() throws Exception {
        // Permissions are granted before the activity is built, so any permission check made
        // during setup already sees them as granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        String notAuthorized = activity.getString(R.string.not_authorization);
        // Polls for up to 120 000 ms. The flags are set only after the licence check has answered,
        // which the refusal text shows.
        if (!Screens.waitFor(() -> Screens.dialogTexts().contains(notAuthorized), 120_000)) {
            throw new AssertionError("activation was not refused");
        }
        // Clearing every dialog here lets the later wait for an empty dialog list track only
        // dialogs opened by the SDK initialisation.
        for (Dialog dialog : Screens.dialogs()) {
            dialog.dismiss();
        }
        MainMenuFragment menu = menu(activity);
        activate(menu);
        // Request code 0 and a granted result go straight to the menu's callback, with no system
        // permission dialog involved.
        menu.afterRequestPermission(0, true);
        if (!Screens.waitFor(() -> Screens.dialogs().isEmpty(), 60_000)) {
            throw new AssertionError("SDK init did not finish");
        }
        return controller;
    }

    /** Sets both activation flags to 0, as tests are allowed to. */
    public static void activate(MainMenuFragment menu) throws Exception {
        // FacePredictor.mActive is static, so setInt gets a null owner, while MainMenuFragment's
        // field belongs to the given instance. A renamed field makes getDeclaredField throw,
        // failing the test at once.
        Field predictorActive = FacePredictor.class.getDeclaredField("mActive");
        predictorActive.setAccessible(true);
        predictorActive.setInt(null, 0);
        Field menuActive = MainMenuFragment.class.getDeclaredField("mActive");
        menuActive.setAccessible(true);
        menuActive.setInt(menu, 0);
    }

    /**
     * Looks the menu up by the tag that equals its class name; if no fragment has that tag, the
     * result is null.
     */
    public static MainMenuFragment menu(MainActivity activity) {
        return (MainMenuFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(MainMenuFragment.class.getName());
    }

    /** A camera of the given facing under Robolectric's camera shadows, with a 640x480 YUV and JPEG output. */
    public static void addCamera(String id, int facing) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing);
        shadowOf(characteristics).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder()
                        .addOutputSize(ImageFormat.YUV_420_888, new Size(640, 480))
                        .addOutputSize(0x21 /* HAL_PIXEL_FORMAT_BLOB, JPEG's internal format */, new Size(640, 480))
                        .build());
        Context context = RuntimeEnvironment.getApplication();
        // Added to the shadow of the application's CameraManager, so code that gets the camera
        // service from this application lists the camera under the given id.
        shadowOf((CameraManager) context.getSystemService(Context.CAMERA_SERVICE)).addCamera(id, characteristics);
    }
}
