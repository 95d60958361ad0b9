/*
 * Gives the Robolectric tests one way to host a fragment in a throwaway AppCompat activity, run
 * the main looper, read texts and list rows, tap entries of the last popup and register a shadow
 * back camera. The helpers are static and keep no state of their own; they work on the application
 * Robolectric makes for the running test. show and pick call idle so a caller can read views right
 * after them. waitFor repeats idle with a short real sleep, so results that other threads post to
 * the main looper arrive before each check. addBackCamera must run before any code asks the camera
 * service for its cameras.
 */
package com.lorrevan.idatalib;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.util.Range;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Test support: hosts a library fragment as a caller would, waits for its work, finds views. */
public final class Host {
    private Host() {
    }

    /**
     * Resolves through the test's application, so it works before any activity is shown.
     */
    public static String str(int resId) {
        return RuntimeEnvironment.getApplication().getString(resId);
    }

    /** An AppCompat activity with the fragment in its content view. */
    public static AppCompatActivity show(Fragment fragment) {
        // setup() takes the activity through create, start and resume, so the fragment joins a
        // resumed host and gets its whole lifecycle at once.
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // commitNow runs the transaction synchronously; android.R.id.content is the activity's
        // content frame, so the fragment's view fills the window.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        idle();
        return activity;
    }

    /** Runs the main looper, frames included. */
    public static void idle() {
        // Advancing the paused looper's clock by 50 ms runs every message due within that span, so
        // delayed posts and frame callbacks up to that far ahead run too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Runs the main looper until the condition holds (work on other threads included). */
    public static void waitFor(BooleanSupplier condition) {
        // The ten-second deadline uses the wall clock, not the looper's clock, because the awaited
        // work may run on real background threads.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The timeout is checked after the condition, so a condition that holds on the last
            // pass still passes.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                // The real sleep gives background threads time between looper passes.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt becomes a test failure rather than a return with the condition
                // unmet.
                throw new AssertionError(e);
            }
        }
    }

    public static String text(View root, int id) {
        // Throws ClassCastException if the view is not a TextView and NullPointerException if root
        // has no view with that id.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The shown row (a child of the list) whose fsi_title reads title, or null. */
    public static View row(ViewGroup list, String title) {
        // Only children attached to the list are checked, so in a RecyclerView a row that is not
        // laid out reads as absent; children without an fsi_title view are skipped.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView titleView = list.getChildAt(i).findViewById(R.id.fsi_title);
            if (titleView != null && title.equals(titleView.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    public static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** Taps entry `position` of the ListPopupWindow shown last; returns that entry's text. */
    public static String pick(int position) {
        PopupWindow popup = latestPopup();
        // position indexes the list's attached children, so the entry must be laid out.
        ListView list = popup.getContentView().findViewById(R.id.lpw_list);
        View item = list.getChildAt(position);
        // The text is read before the click, which may dismiss the popup.
        String text = ((TextView) item).getText().toString();
        // performItemClick calls the list's item click listener with position as both position and
        // id, as a tap would.
        list.performItemClick(item, position, position);
        idle();
        return text;
    }

    /**
     * A back camera "0": YUV preview sizes 640x480 and 1280x720, JPEG sizes 1280x960 and 640x480,
     * minimum focus distance 10 diopters, two frame-rate ranges.
     */
    @SuppressWarnings("unchecked")
    public static void addBackCamera() {
        // Starts with empty characteristics whose values are filled in through the shadow below.
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        // 0x21 is HAL_PIXEL_FORMAT_BLOB, the form in which the map keeps JPEG
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(ImageFormat.YUV_420_888, new Size(640, 480))
                .addOutputSize(ImageFormat.YUV_420_888, new Size(1280, 720))
                .addOutputSize(0x21, new Size(1280, 960))
                .addOutputSize(0x21, new Size(640, 480)).build());
        shadow.set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, 10f);
        // The cast is needed because Java cannot create a generic array, hence the suppressed
        // warning. Order matters: the settings test picks entry 1 and expects [30, 30].
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES,
                (Range<Integer>[]) new Range[]{new Range<>(15, 30), new Range<>(30, 30)});
        Context context = RuntimeEnvironment.getApplication();
        // Registered under id "0", the camera is listed and can be opened through CameraManager
        // for the rest of the test.
        shadowOf((CameraManager) context.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", characteristics);
    }
}
