/*
 * Drives the register and recognize camera screens end to end and checks three things: what the
 * result screens show, the rows and files written to the face library, and the prompts for bad
 * pictures. Each test starts with back camera "0", an activated app and an empty library table,
 * which is cleared again afterwards. openCamera gives the preview a SurfaceTexture and waits for
 * the capture session. takePicture and handIn then build frames with Faces.yuvImage, post them to
 * the helper's background handler and wait until they are handled. Private fields of
 * Camera2Helper, Camera2Fragment and MaskView are read by reflection to learn whether a YUV
 * request is pending, which camera opened and what the prompt says.
 */
package com.lorrevan.iface_demo.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.media.Image;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lorrevan.faceSDK.FacePredictor;
import com.lorrevan.idatalib.camera2.Camera2Fragment;
import com.lorrevan.idatalib.camera2.Camera2Helper;
import com.lorrevan.idatalib.widget.MaskView;
import com.lorrevan.iface_demo.Faces;
import com.lorrevan.iface_demo.MainActivity;
import com.lorrevan.iface_demo.R;
import com.lorrevan.iface_demo.Screens;
import com.lorrevan.iface_demo.api_interface.FaceSdkManager;
import com.lorrevan.iface_demo.common.Config;
import com.lorrevan.iface_demo.common.Utils;
import com.lorrevan.iface_demo.database.info.FaceLibInfo;
import com.lorrevan.iface_demo.database.table.TB_faceLib;
import com.lorrevan.iface_demo.facelib.FaceLibManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Register and recognize by camera: Robolectric's camera shadows stand in for a back camera (a
 * front one where the settings ask for it). Robolectric delivers no frames: the test hands them
 * to onCaptureYUV on the camera thread, as the helper's image reader would.
 */
@RunWith(RobolectricTestRunner.class)
public class FaceCameraTest {
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        AppSession.addCamera("0", CameraCharacteristics.LENS_FACING_BACK);
        activity = AppSession.startActivated().get();
        // The table is cleared after startActivated, so counts such as exactly one row hold
        // whatever earlier tests stored.
        TB_faceLib.getInstance().clearTable();
    }

    @After
    public void clearLibrary() {
        TB_faceLib.getInstance().clearTable();
    }

    @Test
    public void registerByCameraSavesTheFace() throws Exception {
        // The screen type is inferred from the variable through an unchecked cast; if another
        // fragment is current, a ClassCastException is thrown here.
        BitmapRegisterFragment screen = openCamera(R.id.btRegister);
        takePicture(screen, Faces.face(false), 90);
        assertTrue(current() instanceof RegShowFragment);
        assertNotNull(((ImageView) activity.findViewById(R.id.face)).getDrawable());
        // The age shown on the result screen is kept so it can be compared with the stored row
        // after saving.
        String age = text(R.id.regAge);

        save("Ann");
        assertEquals(string(R.string.success_register), ShadowToast.getTextOfLatestToast());
        List<FaceLibInfo> rows = TB_faceLib.getInstance().queryAllData(sdkName());
        assertEquals(1, rows.size());
        assertEquals("Ann", rows.get(0).name);
        assertEquals(age, String.valueOf(rows.get(0).age));
        String time = String.valueOf(rows.get(0).registerTime);
        // The registration time, as a string, names both the thumbnail and the feature file, so
        // both are found from the row alone.
        assertTrue(new File(FaceLibManager.getInstance().getThumbnailFilePath(time)).exists());
        assertTrue(new File(Utils.getWorkFolder() + "/faceLib/features/" + time + ".feature").exists());

        // Advancing the main looper by one second runs delayed messages; after that the register
        // camera screen must be current again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(current() instanceof BitmapRegisterFragment);
    }

    @Test
    public void recognizeFindsTheFaceRegisteredByCamera() throws Exception {
        takePicture(openCamera(R.id.btRegister), Faces.face(false), 90);
        String age = text(R.id.regAge);
        String gender = text(R.id.regGender);
        save("Ann");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        exit();

        FaceFragment screen = openCamera(R.id.btRecognize);
        // Frames are handed in only after the recognition loop has built a YUV request, waited for
        // up to 5 s.
        assertTrue("the loop asks for a frame", Screens.waitFor(() -> yuvRequested(screen), 5_000));
        handIn(screen, Faces.face(false), 90);
        assertTrue(Screens.waitFor(() -> current() instanceof RecShowFragment, 20_000));
        assertEquals("Ann", text(R.id.recName));
        assertEquals(age, text(R.id.recAge));
        assertEquals(gender, text(R.id.recGender));
        assertNotNull(((ImageView) activity.findViewById(R.id.recFace)).getDrawable());
        // Splits on runs of spaces and parses tokens 1 and 3 as numbers, so the figures must stand
        // as separate words in the timing text.
        String[] times = text(R.id.showTime).split(" +");     // getFeature: ms  totalTime: ms, from the first frame
        // The feature time may be zero, but the total time must be positive.
        assertTrue(text(R.id.showTime), Float.parseFloat(times[1]) >= 0 && Float.parseFloat(times[3]) > 0);
    }

    @Test
    public void livenessSwitchOnBothScreens() throws Exception {
        // Each pass opens one screen, toggles liveness twice and exits to the menu, so the next
        // menu button can be clicked.
        for (int button : new int[]{R.id.btRegister, R.id.btRecognize}) {
            activity.findViewById(button).performClick();
            // An always-true condition with a zero timeout is used after clicks as a settle step,
            // with nothing to wait for.
            Screens.waitFor(() -> true, 0);
            TextView liveness = activity.findViewById(R.id.btCheckLiveness);
            String prompt = null;
            for (int i = 0; i < 2; i++) {
                // The expected state is computed before the click, so the check holds whichever
                // way Config starts.
                boolean on = !Config.getLiveness();
                liveness.performClick();
                assertEquals(on, Config.getLiveness());
                // The static mFaceAntiSpoofing field must be set while liveness is on and null
                // while it is off.
                assertEquals(on, field(FacePredictor.class, null, "mFaceAntiSpoofing") != null);
                Bitmap expected = ((BitmapDrawable) activity.getDrawable(on ? R.drawable.open_live : R.drawable.close_live)).getBitmap();
                assertTrue(((BitmapDrawable) liveness.getBackground()).getBitmap().sameAs(expected));
                assertTrue(prompt().contains(string(R.string.face_liveness)));
                // prompt starts as null, so the first pass only needs some prompt; each later
                // toggle must change the text.
                assertNotEquals(prompt, prompt());
                prompt = prompt();
            }
            exit();
        }
    }

    @Test
    public void registerFailurePrompts() throws Exception {
        BitmapRegisterFragment screen = openCamera(R.id.btRegister);
        // Each bad picture only changes the prompt: no row is added and the screen stays on the
        // camera.
        takePicture(screen, Faces.noFace(), 90);
        assertEquals(string(R.string.no_face_detect), prompt());
        takePicture(screen, Faces.blurred(), 90);
        assertEquals(string(R.string.photo_not_clear), prompt());
        takePicture(screen, Faces.print(), 90);
        assertEquals(string(R.string.fail_lives_test), prompt());
        assertEquals(0, TB_faceLib.getInstance().getCount(sdkName()));
        assertTrue(current() instanceof BitmapRegisterFragment);

        // A row named Ann with registerTime 1 is inserted directly, so saving under that name
        // later hits the taken-name check.
        FaceLibInfo known = new FaceLibInfo();
        known.registerTime = 1;
        known.name = "Ann";
        known.sdkName = sdkName();
        TB_faceLib.getInstance().addData(known);
        takePicture(screen, Faces.face(false), 90);
        // An empty name, a name with a space and a taken name each give their own toast, and the
        // row count stays at 1.
        save("");
        assertEquals(string(R.string.no_name_register), ShadowToast.getTextOfLatestToast());
        save("A nn");
        assertEquals(string(R.string.re_name), ShadowToast.getTextOfLatestToast());
        save("Ann");
        assertEquals("Ann" + string(R.string.name_register_fail), ShadowToast.getTextOfLatestToast());
        assertEquals(1, TB_faceLib.getInstance().getCount(sdkName()));
        ((ViewGroup) activity.findViewById(com.lorrevan.idatalib.R.id.fb_funcZone)).getChildAt(0).performClick(); // Cancel
        Screens.waitFor(() -> true, 0);
        assertTrue(current() instanceof BitmapRegisterFragment);
    }

    @Test
    public void recognizeFailurePrompts() throws Exception {
        takePicture(openCamera(R.id.btRegister), Faces.face(false), 90);
        save("Ann");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        exit();

        FaceFragment screen = openCamera(R.id.btRecognize);
        Screens.waitFor(() -> yuvRequested(screen), 5_000);
        // Each pair holds a bad frame and the prompt the recognize screen must show for it.
        Object[][] frames = {{Faces.noFace(), R.string.no_faces_detect}, {Faces.blurred(), R.string.detect_not_clear},
                {Faces.print(), R.string.fail_live_test}};
        for (Object[] frame : frames) {
            // Resets the helper's requests before each frame, so the wait below succeeds only if
            // the loop asks again after this frame.
            helper(screen).updateCaptureParams();
            handIn(screen, (Bitmap) frame[0], 90);
            assertTrue("asks for the next frame", Screens.waitFor(() -> yuvRequested(screen), 10_000));
            assertEquals(string((Integer) frame[1]), prompt());
        }
        helper(screen).updateCaptureParams();
        handIn(screen, Faces.face(true), 90);
        assertTrue("asks for the next frame", Screens.waitFor(() -> yuvRequested(screen), 10_000));
        // After face(true), five seconds of main-looper time pass before the prompt is read; the
        // screen must stay on recognition and not move to a result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(string(R.string.no_register), prompt());
        assertTrue(current() instanceof FaceFragment);
    }

    /** Settings asking for the front camera (frames turned 270) and no liveness: the round trip still finds the face. */
    @Test
    public void frontCameraWithoutLivenessFindsTheFace() throws Exception {
        AppSession.addCamera("1", CameraCharacteristics.LENS_FACING_FRONT);
        // With camera setting 1 the screen must open camera "1", the front camera added just
        // above.
        Config.setSwitchCamera(1);
        Config.setLiveness(false);
        BitmapRegisterFragment register = openCamera(R.id.btRegister);
        assertEquals("1", openedCamera(register));
        takePicture(register, Faces.face(false), 270);
        save("Bob");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        exit();

        FaceFragment screen = openCamera(R.id.btRecognize);
        assertEquals("1", openedCamera(screen));
        Screens.waitFor(() -> yuvRequested(screen), 5_000);
        handIn(screen, Faces.face(false), 270);
        assertTrue(Screens.waitFor(() -> current() instanceof RecShowFragment, 20_000));
        assertEquals("Bob", text(R.id.recName));
    }

    // ---- camera and screen helpers ----

    /**
     * Opens a camera screen from the menu. Robolectric's TextureView never gets a surface, so the
     * test gives it one and calls its listener as Android would; then waits for the capture session.
     */
    @SuppressWarnings("unchecked")
    private <T extends Camera2Fragment> T openCamera(int menuButton) throws Exception {
        activity.findViewById(menuButton).performClick();
        Screens.waitFor(() -> true, 0);
        T screen = (T) current();
        TextureView preview = activity.findViewById(com.lorrevan.idatalib.R.id.fc2_previewView);
        // A SurfaceTexture is built and set by hand, then the view's own listener is called with
        // it and the view's current size.
        SurfaceTexture surface = new SurfaceTexture(0);
        preview.setSurfaceTexture(surface);
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, preview.getWidth(), preview.getHeight());
        // A non-null mCameraCaptureSession is taken as the sign that the helper has configured its
        // session; the wait lasts up to 10 s.
        assertTrue("session ready", Screens.waitFor(() -> field(Camera2Helper.class, helper(screen), "mCameraCaptureSession") != null, 10_000));
        return screen;
    }

    /** Taps the take-picture button, checks a YUV capture was asked and hands in the camera's frame. */
    private void takePicture(BitmapRegisterFragment screen, Bitmap picture, int rotation) {
        // Resetting first means the assertion after the click proves that the click itself built
        // the YUV request.
        helper(screen).updateCaptureParams();
        activity.findViewById(R.id.takePicture).performClick();
        assertTrue("YUV capture asked", yuvRequested(screen));
        handIn(screen, picture, rotation);
    }

    /** Hands the camera's frame of the picture to onCaptureYUV on the camera thread, as the helper's reader would. */
    private static void handIn(Camera2Fragment screen, Bitmap picture, int rotation) {
        // The image is built on the test thread before posting, so only the onCaptureYUV call runs
        // on the camera thread.
        Image frame = Faces.yuvImage(picture, rotation);
        CountDownLatch handled = new CountDownLatch(1);
        ((Handler) field(Camera2Helper.class, helper(screen), "mBackgroundHandler")).post(() -> {
            try {
                screen.onCaptureYUV(frame);
            } finally {
                // Counting down in finally ends the wait even if onCaptureYUV throws.
                handled.countDown();
            }
        });
        assertTrue(Screens.waitFor(() -> handled.getCount() == 0, 10_000));
        // A settle step, so main-thread work posted while the frame was handled runs before the
        // caller's assertions.
        Screens.waitFor(() -> true, 0);
    }

    private void save(String name) {
        ((TextView) activity.findViewById(R.id.face_name)).setText(name);
        activity.findViewById(R.id.save).performClick();
        Screens.waitFor(() -> true, 0);
    }

    private void exit() {
        activity.findViewById(R.id.btExit).performClick();
        Screens.waitFor(() -> true, 0);
        assertTrue(current() instanceof MainMenuFragment);
    }

    /** A YUV capture request was built and sent since the helper's requests were last reset. */
    private static boolean yuvRequested(Camera2Fragment screen) {
        return field(Camera2Helper.class, helper(screen), "mCaptureYUVImageRequest") != null;
    }

    private static String openedCamera(Camera2Fragment screen) {
        // Throws NullPointerException if the helper holds no opened device.
        return ((CameraDevice) field(Camera2Helper.class, helper(screen), "mCameraDevice")).getId();
    }

    private static Camera2Helper helper(Camera2Fragment screen) {
        return (Camera2Helper) field(Camera2Fragment.class, screen, "mCamera2Helper");
    }

    private String prompt() {
        return (String) field(MaskView.class, activity.findViewById(com.lorrevan.idatalib.R.id.fc2_maskView), "mPromptText");
    }

    /**
     * Looks the field up on the class passed in, not on the owner's runtime class, so private
     * fields of a superclass are reached by naming it. Reflection errors become AssertionError,
     * which lets lambdas use this without checked exceptions.
     */
    private static Object field(Class<?> type, Object owner, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private Fragment current() {
        // The current screen is whatever fragment sits in rootView.
        return activity.getSupportFragmentManager().findFragmentById(R.id.rootView);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String string(int id) {
        return activity.getString(id);
    }

    private static String sdkName() {
        // Library queries and counts are scoped by the current API's SDK name.
        return FaceSdkManager.getInstance().getCurFaceApi().getSdkName();
    }
}
