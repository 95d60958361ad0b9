/*
 * Drives the camera2 settings screen, the fixed focus dialog and popup, and a camera fragment's
 * preview, JPEG capture and worker-thread life, all against the shadow back camera from Host.
 * setUp grants the camera permission, registers the camera and makes a fresh Camera2ParamSettings
 * that every fragment in a test shares with the assertions, so a tap on a row is checked by
 * reading that object directly. The private helpers find rows by title and act through the same
 * taps a user makes. startPreview gives a TextureView its surface by hand and then calls the
 * fragment's surface callback itself. JpegReader and DeniedCamera replace framework parts so the
 * capture and open-failure paths can run, and PictureFragment records fragment callbacks in
 * volatile fields because the worker thread writes them while the test thread polls them.
 */
package com.lorrevan.idatalib.camera2;

import static com.lorrevan.idatalib.Host.str;
import static com.lorrevan.idatalib.Host.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.media.Image;
import android.media.ImageReader;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrevan.idatalib.Host;
import com.lorrevan.idatalib.R;
import com.lorrevan.idatalib.camera2.dialog.FocusDistanceSettingDialog;
import com.lorrevan.idatalib.camera2.widget.FocusDistanceSettingPopupWindow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;

/**
 * Camera2SettingsFragment's rows, the fixed focus distance dialog and popup over a running preview,
 * and Camera2Fragment's JPEG picture path, on a shadow back camera.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp", shadows = Camera2Test.JpegReader.class)
public class Camera2Test {
    /**
     * Shared by every fragment a test shows, so assertions read what the UI stored without going
     * through views.
     */
    private Camera2ParamSettings settings;

    @Before
    public void setUp() {
        // Granted before any fragment is shown, so code that checks the CAMERA permission finds it
        // held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Each test gets a fresh application, so the camera is registered again every time.
        Host.addBackCamera();
        settings = new Camera2ParamSettings();
    }

    @Test
    public void settingsRowsStoreEachChoiceAndShowIt() throws InterruptedException {
        RecyclerView rows = showSettings();
        assertEquals(str(R.string.camera_settings), text(rows.getRootView(), R.id.fb_title));

        assertEquals(str(R.string.auto_size), summary(rows, R.string.current_preview_size));
        // Popup position 2 is stored as 1: the summary starts on the auto label, so entry 0 is the
        // auto choice and stored indexes run one behind popup positions.
        String preview = choose(rows, R.string.current_preview_size, 2);
        assertEquals(1, settings.getPreviewSize());
        assertEquals(preview, summary(rows, R.string.current_preview_size));
        // The summary shows the chosen size as WIDTHxHEIGHT text, not the stored index.
        assertTrue(preview, preview.matches("\\d+x\\d+"));

        // Same shift for pictures: position 1 stores 0.
        String picture = choose(rows, R.string.current_picture_size, 1);
        assertEquals(0, settings.getPictureSize());
        assertEquals(picture, summary(rows, R.string.current_picture_size));

        // Flash position 1 maps to FLASH_OFF, and its label is the second entry of the flash_mode
        // array.
        String flash = choose(rows, R.string.flash_mode, 1);
        assertEquals(Camera2ParamSettings.FLASH_OFF, settings.getFlashMode());
        assertEquals(RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.flash_mode)[1], flash);
        assertEquals(flash, summary(rows, R.string.flash_mode));

        // Here the stored index equals the position: entry 1 is the second range Host registered,
        // shown as the range's text.
        assertEquals("[30, 30]", choose(rows, R.string.fps, 1));
        assertEquals(1, settings.getFps());
        assertEquals("[30, 30]", summary(rows, R.string.fps));

        // A value inside the range closes the dialog and is stored as a float; the summary shows
        // the float's text, so 0.5f reads "0.5".
        assertTrue(input(rows, R.string.valid_save_frame_rect_width, "0.5"));
        assertEquals(0.5f, settings.getPreviewValidSaveZoneWidth(), 0f);
        assertEquals("0.5", summary(rows, R.string.valid_save_frame_rect_width));
        assertTrue(input(rows, R.string.valid_save_frame_rect_height, "0.25"));
        assertEquals(0.25f, settings.getPreviewValidSaveZoneHeight(), 0f);
        assertEquals("0.25", summary(rows, R.string.valid_save_frame_rect_height));

        // taking pictures drops the zone rows; fixed focus adds the distance row. The rows change
        // only on the UI thread, from which the list reads them.
        int count = rows.getAdapter().getItemCount();
        // Entry 1 of the save-image popup is tapped directly instead of through pick, so nothing
        // runs the looper before the count is compared.
        row(rows, R.string.save_image_mode).performClick();
        Host.idle();
        ListView fetch = Host.latestPopup().getContentView().findViewById(R.id.lpw_list);
        fetch.performItemClick(fetch.getChildAt(1), 1, 1);
        // The real sleep lets any background work post; with the looper not run, the adapter count
        // must be unchanged, proving the row change waits for the UI thread.
        Thread.sleep(300);
        assertEquals(count, rows.getAdapter().getItemCount());
        assertEquals(Camera2ParamSettings.FETCH_IMAGE_TAKE_PIC, settings.getFetchMode());
        // Once the looper runs both zone rows go, and the distance row stays absent while the work
        // mode is still its first entry.
        Host.waitFor(() -> row(rows, R.string.valid_save_frame_rect_width) == null);
        assertNull(row(rows, R.string.valid_save_frame_rect_height));
        assertNull(row(rows, R.string.fixed_focus_distance));
        // Work mode entry 1 is fixed focus, which brings the distance row back with a summary of
        // 0.0.
        choose(rows, R.string.focus_work_mode, 1);
        assertEquals(Camera2ParamSettings.WORK_MODE_FIXED_FOCUS, settings.getCameraWorkMode());
        Host.waitFor(() -> row(rows, R.string.fixed_focus_distance) != null);
        assertEquals("0.0", summary(rows, R.string.fixed_focus_distance));
        String[] modes = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.focus_work_mode_list_title);
        assertEquals(modes[1], summary(rows, R.string.focus_work_mode));
    }

    @Test
    public void zoneInputOutOfRangeOrInvalidIsRefused() {
        RecyclerView rows = showSettings();
        // 1.5 lies outside 0.01~1.0: the toast names the range and the dialog stays open, so it is
        // dismissed by hand before the next input.
        assertFalse(input(rows, R.string.valid_save_frame_rect_width, "1.5"));
        assertEquals(String.format(str(R.string.beyond_range_prompt), "0.01~1.0"), ShadowToast.getTextOfLatestToast());
        ShadowDialog.getLatestDialog().dismiss();
        // A lone dot does not parse and gets the invalid-value toast; neither refusal changes the
        // stored defaults of 1.0.
        assertFalse(input(rows, R.string.valid_save_frame_rect_height, "."));
        assertEquals(str(R.string.invalid_value), ShadowToast.getTextOfLatestToast());
        assertEquals(1.0f, settings.getPreviewValidSaveZoneWidth(), 0f);
        assertEquals(1.0f, settings.getPreviewValidSaveZoneHeight(), 0f);
        assertEquals("1.0", summary(rows, R.string.valid_save_frame_rect_width));
    }

    @Test
    public void focusDistanceDialogFocusesItsPreviewAndKeepsTheChoiceOnOk() {
        // The zone width is set below 1 so the test can see the dialog widen it and put it back
        // after OK.
        settings.setCameraWorkMode(Camera2ParamSettings.WORK_MODE_FIXED_FOCUS);
        settings.setPreviewValidSaveZoneWidth(0.5f);
        RecyclerView rows = showSettings();
        AppCompatActivity activity = (AppCompatActivity) rows.getContext();

        FocusDistanceSettingDialog dialog = openFocusDialog(rows, activity);
        assertEquals(str(R.string.set_fixed_focus_distance), text(dialog.getDialog().getWindow().getDecorView(), R.id.dfd_titleBar));
        // the preview is shown whole while the dialog is open
        assertEquals(1.0f, settings.getPreviewValidSaveZoneWidth(), 0f);
        // The dialog hosts its own Camera2Fragment as a child in dfd_previewZone, working on the
        // same settings instance.
        Camera2Fragment preview = (Camera2Fragment) dialog.getChildFragmentManager().findFragmentById(R.id.dfd_previewZone);
        assertSame(settings, preview.getCamera2ParamSettings());
        startPreview(preview);

        SeekBar slider = dialog.getDialog().findViewById(R.id.dfd_seekbar);
        // The values fit distance = progress / max × 10, the camera's minimum focus distance: with
        // a max of 100, 25 gives 2.5 and 80 below gives 8.
        slider.setProgress(25);
        assertEquals(2.5f, settings.getFocusDistance(), 1e-6f);
        // OK keeps the distance, closes the dialog and restores the zone width and work mode set
        // before it opened.
        dialog.getDialog().findViewById(R.id.dfd_btOk).performClick();
        Host.idle();
        assertFalse(dialog.isAdded());
        assertEquals("2.5", summary(rows, R.string.fixed_focus_distance));
        assertEquals(0.5f, settings.getPreviewValidSaveZoneWidth(), 0f);
        assertEquals(Camera2ParamSettings.WORK_MODE_FIXED_FOCUS, settings.getCameraWorkMode());

        // Cancel puts the distance back and tells the caller's listener
        dialog = openFocusDialog(rows, activity);
        // The listener is set after opening, so it records only what the Cancel press causes:
        // cancel then dismiss, with no confirm.
        List<String> calls = new ArrayList<>();
        dialog.setCheckedListener(new FocusDistanceSettingDialog.OnClickedListener() {
            @Override public void confirm() { calls.add("confirm"); }
            @Override public void cancel() { calls.add("cancel"); }
            @Override public void dismiss() { calls.add("dismiss"); }
        });
        startPreview((Camera2Fragment) dialog.getChildFragmentManager().findFragmentById(R.id.dfd_previewZone));
        ((SeekBar) dialog.getDialog().findViewById(R.id.dfd_seekbar)).setProgress(80);
        assertEquals(8f, settings.getFocusDistance(), 1e-6f);
        // Cancel puts back the 2.5 the earlier OK stored, not the initial 0.0.
        dialog.getDialog().findViewById(R.id.dfd_btCancle).performClick();
        Host.idle();
        assertEquals(2.5f, settings.getFocusDistance(), 1e-6f);
        assertEquals("2.5", summary(rows, R.string.fixed_focus_distance));
        assertEquals(List.of("cancel", "dismiss"), calls);
    }

    @Test
    public void focusDistanceDialogIsShownAgainWhenItsActivityIsRecreated() {
        settings.setCameraWorkMode(Camera2ParamSettings.WORK_MODE_FIXED_FOCUS);
        RecyclerView rows = showSettings();
        AppCompatActivity activity = (AppCompatActivity) rows.getContext();
        openFocusDialog(rows, activity);
        // recreate destroys the activity and builds a new one; the fragment manager restores the
        // dialog fragment with it.
        activity.recreate();
        Host.idle();
        // the framework makes the dialog anew, shows it, and it closes as before
        Dialog dialog = ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing() && d.findViewById(R.id.dfd_seekbar) != null).findFirst().get();
        dialog.findViewById(R.id.dfd_btCancle).performClick();
        Host.idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void focusPopupDrivesThePreviewFocus() {
        // Settings passed to the constructor are the ones the popup's slider writes.
        Camera2Fragment preview = new Camera2Fragment(settings);
        AppCompatActivity activity = Host.show(preview);
        // a preview made without settings follows the slider before its camera starts
        new FocusDistanceSettingPopupWindow(activity, preview.getView(), new Camera2Fragment()).setProgress(5);
        startPreview(preview);
        FocusDistanceSettingPopupWindow popup = new FocusDistanceSettingPopupWindow(activity, preview.getView(), preview);
        // With a max of 20, progress 5 is a quarter of the range: 5 / 20 × 10 gives 2.5.
        popup.setMax(20);
        popup.setProgress(5);
        assertEquals(2.5f, settings.getFocusDistance(), 1e-6f);
        popup.show();
        Host.idle();
        assertTrue(popup.isShowing());
    }

    @Test
    public void takePictureHandsTheJpegToOnTakedPicture() throws Exception {
        // Both flags are set, selecting preview plus JPEG capture for the helper whose reader is
        // checked below.
        settings.setFlagFunc(Camera2Helper.FLAG_FUNC_PREVIEW_SHOW | Camera2Helper.FLAG_FUNC_CAPTURE_JPEG);
        PictureFragment camera = showPictureFragment();
        startPreview(camera);
        // takePicture is called only after onCameraSessionReady has run on the worker thread.
        Host.waitFor(() -> camera.ready);

        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A real 8x6 JPEG is encoded so the bytes handed on are valid image data; JpegReader
        // returns them whatever size the reader has.
        Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        JpegReader.jpeg = jpeg.toByteArray();
        camera.takePicture();
        // the camera writes the shot into the helper's JPEG reader
        ImageReader reader = ReflectionHelpers.getField(ReflectionHelpers.getField(camera, "mCamera2Helper"), "mTakePictureImageReader");
        assertEquals(ImageFormat.JPEG, reader.getImageFormat());
        Surface surface = reader.getSurface();
        // Posting a canvas to the reader's surface plays the camera's write; the helper then
        // acquires the image, which JpegReader supplies.
        surface.unlockCanvasAndPost(surface.lockCanvas(null));
        Host.waitFor(() -> camera.picture != null);

        assertArrayEquals(JpegReader.jpeg, camera.picture);
        // The callback receives the reader's size and the JPEG format alongside the bytes.
        assertEquals(reader.getWidth() + "x" + reader.getHeight() + " " + ImageFormat.JPEG, camera.shape);
        // 1280x960 is the first JPEG size Host registers and the larger of the two.
        assertEquals("1280x960", reader.getWidth() + "x" + reader.getHeight());
    }

    @Test
    public void replacedStoppedOrDisconnectedCamerasLeaveNoWorkerThread() {
        // without a surface yet, each stop ends the thread that its start made
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        // A helper on a bare TextureView that has no surface.
        Camera2Helper helper = new Camera2Helper(settings, new TextureView(RuntimeEnvironment.getApplication()));
        helper.start();
        helper.stop();
        helper.start();
        helper.stop();
        PictureFragment camera = showPictureFragment();
        startPreview(camera);
        Host.waitFor(() -> camera.ready);
        // the surface comes again: the helper before is released
        startPreview(camera);
        Host.waitFor(() -> workers(before) == 1);
        // the surface changes size: the camera closes before it opens again
        camera.ready = false;
        camera.closed = false;
        TextureView view = camera.getView().findViewById(R.id.fc2_previewView);
        camera.onSurfaceTextureSizeChanged(view.getSurfaceTexture(), view.getWidth(), view.getHeight());
        Host.waitFor(() -> camera.ready);
        assertTrue(camera.closed);
        assertEquals(1, workers(before));
        // the fragment releases the helper of a disconnected camera
        shadowOf((CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE)).triggerDisconnect();
        Host.waitFor(() -> workers(before) == 0);
    }

    @Test
    public void stopWhileTheCameraIsOpeningReturns() throws InterruptedException {
        PictureFragment camera = showPictureFragment();
        // slowOpen holds the worker in onCameraOpened for 500 ms, so the stop runs while the open
        // is still in progress.
        camera.slowOpen = true;
        startPreview(camera);
        // the worker is in onCameraOpened, on its way to the session, when the preview stops
        Host.waitFor(() -> camera.opened);
        // The stop runs on its own thread with a 5 s limit, so a stop that waited forever on the
        // worker shows up as a live thread instead of a hung test.
        Thread stop = new Thread(camera::stopPreview);
        stop.start();
        stop.join(5000);
        assertFalse(stop.isAlive());
    }

    @Test
    @Config(shadows = {JpegReader.class, DeniedCamera.class})
    public void aCameraThatCouldNotBeOpenedOpensOnTheNextTry() {
        // denied is static, so it is set before the fragment opens the camera and cleared before
        // the retry.
        DeniedCamera.denied = true;
        PictureFragment camera = showPictureFragment();
        startPreview(camera);
        // The SecurityException thrown on open reaches onCameraError instead of escaping.
        Host.waitFor(() -> camera.error != null);
        // the next open, when the view's size changes, succeeds
        DeniedCamera.denied = false;
        TextureView view = camera.getView().findViewById(R.id.fc2_previewView);
        camera.onSurfaceTextureSizeChanged(view.getSurfaceTexture(), view.getWidth(), view.getHeight());
        Host.waitFor(() -> camera.ready);
    }

    /**
     * Settings are set before the fragment is shown, so its views and helper read them from the
     * start.
     */
    private PictureFragment showPictureFragment() {
        PictureFragment camera = new PictureFragment();
        camera.setCamera2ParamSettings(settings);
        Host.show(camera);
        return camera;
    }

    private static long workers(Set<Thread> before) {
        // Counts only new threads named CameraBackground, so threads from the framework or earlier
        // tests don't change the result.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> !before.contains(t) && t.getName().equals("CameraBackground")).count();
    }

    /** A caller's camera fragment; it keeps a camera error instead of dropping the helper. */
    public static class PictureFragment extends Camera2Fragment {
        /**
         * These fields are written by camera callbacks on the worker thread and polled by waitFor
         * on the test thread, hence volatile.
         */
        volatile boolean ready;
        volatile byte[] picture;
        volatile String shape;
        volatile boolean slowOpen;
        volatile boolean opened;
        volatile Exception error;
        volatile boolean closed;

        @Override
        public void onCameraClosed() {
            closed = true;
        }

        @Override
        public void onCameraOpened(CameraDevice camera, String cameraId) {
            // Set before the sleep, so the test can begin stopping while this callback is still
            // running.
            opened = true;
            if (slowOpen) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ignored) {
                }
            }
        }

        @Override
        public void onCameraError(Exception exception) {
            error = exception;
        }

        @Override
        public void onCameraSessionReady() {
            ready = true;
        }

        @Override
        public void onTakedPicture(byte[] bytes, int width, int height, int format) {
            shape = width + "x" + height + " " + format;
            picture = bytes;
        }
    }

    /** A camera service that refuses to open the camera while denied is set. */
    @Implements(value = CameraManager.class, isInAndroidSdk = false)
    public static class DeniedCamera extends ShadowCameraManager {
        /**
         * Static because Robolectric makes the shadow instances; read on whichever thread opens
         * the camera, hence volatile.
         */
        static volatile boolean denied;

        @Override
        @Implementation
        protected CameraDevice openCameraDeviceUserAsync(String cameraId, CameraDevice.StateCallback callback, Executor executor, int uid, int oomScoreOffset, int rotationOverride) {
            if (denied) {
                throw new SecurityException("camera " + cameraId + " denied");
            }
            // When open is allowed, the call goes to the base shadow with the same parameters, so
            // the usual shadow camera opens.
            return super.openCameraDeviceUserAsync(cameraId, callback, executor, uid, oomScoreOffset, rotationOverride);
        }
    }

    /** The reader hands out the JPEG that the shadow camera "wrote", sized as the reader. */
    @Implements(value = ImageReader.class, isInAndroidSdk = false)
    public static class JpegReader extends ShadowImageReader {
        /**
         * Static so the test can set the bytes before capture; every acquire returns this same
         * array.
         */
        static byte[] jpeg;
        /**
         * The ImageReader this shadow belongs to, whose size the returned image reports.
         */
        @RealObject
        ImageReader reader;

        @Implementation
        protected Image acquireNextImage() {
            // A new image on every acquire, whatever was posted to the surface.
            return new JpegImage(jpeg, reader.getWidth(), reader.getHeight());
        }
    }

    /**
     * A minimal Image holding the JPEG bytes in a single plane.
     */
    static class JpegImage extends Image {
        private final ByteBuffer data;
        private final int width;
        private final int height;

        JpegImage(byte[] bytes, int width, int height) {
            // wrap shares the array without copying, and the buffer starts at position 0, so a
            // reader sees every byte.
            data = ByteBuffer.wrap(bytes);
            this.width = width;
            this.height = height;
        }

        @Override public int getFormat() { return ImageFormat.JPEG; }
        @Override public int getWidth() { return width; }
        @Override public int getHeight() { return height; }
        @Override public long getTimestamp() { return 0; }
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }
        /**
         * close does nothing, so closing the image more than once is harmless.
         */
        @Override public void close() { }

        @Override
        public Plane[] getPlanes() {
            return new Plane[]{new Plane() {
                @Override public int getRowStride() { return 0; }
                @Override public int getPixelStride() { return 0; }
                @Override public ByteBuffer getBuffer() { return data; }
            }};
        }
    }

    private RecyclerView showSettings() {
        AppCompatActivity activity = Host.show(new Camera2SettingsFragment(settings));
        RecyclerView rows = activity.findViewById(R.id.fs_recyclerView);
        // The rows appear asynchronously, so the flash row is awaited as the sign the list is
        // filled.
        Host.waitFor(() -> row(rows, R.string.flash_mode) != null);
        return rows;
    }

    private static View row(RecyclerView rows, int titleRes) {
        // Rows are found by their visible title text, resolved from the resource.
        return Host.row(rows, str(titleRes));
    }

    private static String summary(RecyclerView rows, int titleRes) {
        // Idles first so a summary changed by the last action is bound again before it is read.
        Host.idle();
        return text(row(rows, titleRes), R.id.fsi_summary);
    }

    private static String choose(RecyclerView rows, int titleRes, int position) {
        row(rows, titleRes).performClick();
        Host.idle();
        return Host.pick(position);
    }

    /** Types into the row's InputDialog and presses OK; true if the dialog closed. */
    private static boolean input(RecyclerView rows, int titleRes, String value) {
        row(rows, titleRes).performClick();
        Host.idle();
        // The row's input dialog is the dialog shown last.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.di_editText)).setText(value);
        dialog.findViewById(R.id.di_btOk).performClick();
        Host.idle();
        // A dialog left open means the value was refused.
        return !dialog.isShowing();
    }

    private static FocusDistanceSettingDialog openFocusDialog(RecyclerView rows, AppCompatActivity activity) {
        // The row's fsi_btOpt button, not the row itself, opens the distance dialog.
        row(rows, R.string.fixed_focus_distance).findViewById(R.id.fsi_btOpt).performClick();
        Host.idle();
        // The dialog fragment is added to the activity's fragment manager, so it is found among
        // its fragments.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof FocusDistanceSettingDialog) {
                return (FocusDistanceSettingDialog) f;
            }
        }
        throw new AssertionError("no FocusDistanceSettingDialog");
    }

    /** What the window does once the preview's TextureView has its surface. */
    private static void startPreview(Camera2Fragment preview) {
        TextureView view = preview.getView().findViewById(R.id.fc2_previewView);
        SurfaceTexture texture = new SurfaceTexture(0);
        // The surface is set on the view first, so the fragment finds it there when the callback
        // below runs.
        view.setSurfaceTexture(texture);
        preview.onSurfaceTextureAvailable(texture, view.getWidth(), view.getHeight());
        Host.idle();
        // A non-null helper shows the callback reached the camera start.
        assertNotNull(ReflectionHelpers.getField(preview, "mCamera2Helper"));
    }
}
