/*
 * Runs the face API end to end on the pictures from Faces. Each test starts an activated session,
 * takes the current FaceApi and feeds it bitmaps at rotation 0 plus NV21 frames of the same
 * picture turned for a camera at 90 or 270 degrees. The bitmap results are the reference for the
 * frame results, so detection, features, liveness and attributes must agree across both inputs.
 * The last test reads the predictor's activation state and then expects every call to return its
 * failure value.
 */
package com.lorrevan.iface_demo.api_interface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.lorrevan.faceAPI.FaceAntiSpoofing;
import com.lorrevan.faceSDK.FacePredictor;
import com.lorrevan.iface_demo.Faces;
import com.lorrevan.iface_demo.MainActivity;
import com.lorrevan.iface_demo.database.info.FaceLibInfo;
import com.lorrevan.iface_demo.fragment.AppSession;
import com.lorrevan.utils.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

/**
 * The face jobs through IDataFace as the screens call them, on the test's pictures: camera frames
 * (NV21, 480x640 turned by the camera's 90 or 270 degrees) and bitmaps.
 */
@RunWith(RobolectricTestRunner.class)
public class IDataFaceTest {
    /**
     * The API reports no face and an unclear face as single degenerate boxes rather than empty
     * lists. Rect.equals compares coordinates, so these lists match its answers.
     */
    private static final List<Rect> NO_FACE = List.of(new Rect(2, 2, 2, 2));
    private static final List<Rect> NOT_CLEAR = List.of(new Rect(1, 1, 1, 1));
    /**
     * Both angles swap width and height, which is why frames are passed as 480 x 640.
     */
    private static final int[] ROTATIONS = {90, 270};

    private MainActivity activity;
    private FaceApi api;

    @Before
    public void startActivated() throws Exception {
        activity = AppSession.startActivated().get();
        api = FaceSdkManager.getInstance().getCurFaceApi();
    }

    private List<Rect> detect(Bitmap picture, int rotation) {
        return api.faceDetect(Faces.nv21(picture, rotation), 480, 640, rotation);
    }

    private static void assertNear(Rect expected, Rect actual) {
        String message = expected + " ~ " + actual;
        // Each edge may differ by up to 3 px.
        assertTrue(message, Math.abs(expected.left - actual.left) <= 3 && Math.abs(expected.top - actual.top) <= 3);
        assertTrue(message, Math.abs(expected.right - actual.right) <= 3 && Math.abs(expected.bottom - actual.bottom) <= 3);
    }

    @Test
    public void detectionGivesFaceBoxOrMarkers() {
        List<Rect> boxes = api.faceDetectB(Faces.face(false), 0);
        assertEquals(1, boxes.size());
        assertNear(new Rect(220, 115, 420, 365), boxes.get(0));     // the drawn face oval
        assertEquals(NO_FACE, api.faceDetectB(Faces.noFace(), 0));
        assertEquals(NOT_CLEAR, api.faceDetectB(Faces.blurred(), 0));
        for (int rotation : ROTATIONS) {
            List<Rect> frameBoxes = detect(Faces.face(false), rotation);
            assertEquals(1, frameBoxes.size());
            // The frame box is compared with the bitmap box, so boxes must come back in upright
            // picture coordinates whatever the rotation.
            assertNear(boxes.get(0), frameBoxes.get(0));
            assertEquals(NO_FACE, detect(Faces.noFace(), rotation));
            assertEquals(NOT_CLEAR, detect(Faces.blurred(), rotation));
        }
    }

    @Test
    public void featuresMatchTheSameFaceFromBitmapsAndCameraFrames() {
        float threshold = api.getCompareFeatureThreshold();
        // The comparison uses delta 0, so the threshold must be exactly 0.70.
        assertEquals(0.70f, threshold, 0);
        Bitmap face = Faces.face(false);
        Bitmap other = Faces.face(true);
        float[] registered = api.registerFace(face, api.getRegisterQualityThreshold());
        // A fresh copy of the same face, so a match cannot come from sharing the registered
        // bitmap.
        float[] fromBitmap = api.getFaceFeatureBitmap(Faces.face(false), 0, api.faceDetectB(face, 0).get(0));
        float[] otherFace = api.getFaceFeatureBitmap(other, 0, api.faceDetectB(other, 0).get(0));
        assertNotNull(registered);
        assertTrue(api.compareFaceFeature(fromBitmap, registered) > threshold);
        // The second face differs only in one eye and the mouth, yet it must score below the
        // threshold.
        assertTrue(api.compareFaceFeature(otherFace, registered) < threshold);
        for (int rotation : ROTATIONS) {
            byte[] frame = Faces.nv21(face, rotation);
            float[] fromFrame = api.getFaceFeature(frame, 480, 640, detect(face, rotation).get(0), rotation);
            assertTrue("rotation " + rotation, api.compareFaceFeature(fromFrame, registered) > threshold);
            // Frame features must match the registered face and also stay apart from the other
            // face's bitmap feature.
            assertTrue("rotation " + rotation, api.compareFaceFeature(fromFrame, otherFace) < threshold);
        }
    }

    @Test
    public void livenessGivesAntiSpoofingStatusOfTheFace() {
        api.initFaceLivenessPredictor();    // as the register and recognize screens do with liveness on
        Bitmap face = Faces.face(false);
        // Liveness comes back as an int, so it is compared with the ordinal of REAL.
        int real = FaceAntiSpoofing.Status.REAL.ordinal();
        assertEquals(real, api.liveDetectBitmap(face, 0, api.faceDetectB(face, 0).get(0)));
        for (int rotation : ROTATIONS) {
            byte[] frame = Faces.nv21(face, rotation);
            assertEquals(real, api.liveDetect(frame, 480, 640, rotation, detect(face, rotation).get(0)));
        }
    }

    @Test
    public void faceLibInfoGivesTheSameAgeAndGenderForTheSameFace() {
        Bitmap face = Faces.face(false);
        Rect box = api.faceDetectB(face, 0).get(0);
        FaceLibInfo info = api.getFaceLibInfo(face, 0, box);
        int age = info.age;
        int gender = info.gender;
        // Only ranges are checked, since the exact age is not fixed; a second run on a new
        // identical bitmap with the same box must repeat both values.
        assertTrue("age " + age, age >= 1 && age <= 100);
        assertTrue("gender " + gender, gender == 0 || gender == 1);
        info = api.getFaceLibInfo(Faces.face(false), 0, box);
        assertEquals(age, info.age);
        assertEquals(gender, info.gender);
    }

    @Test
    public void configFileKeepsItsEntriesPastBareLines() throws Exception {
        File config = new File(activity.getCacheDir(), "face.cfg");
        Files.writeString(config.toPath(), "threshold=0.7\n\nname=\ncomment\nmode=1\n");
        // The blank line and the line without '=' are dropped, "name=" keeps an empty value, and
        // reading goes on past them to "mode=1".
        assertEquals(Map.of("threshold", "0.7", "name", "", "mode", "1"), FileUtils.readConfigFile(config));
    }

    @Test
    public void failureValuesWhenNotActivatedOrWithoutLandmarks() throws Exception {
        // Box, frame and feature are taken first, while calls still succeed, so the failing calls
        // below get valid input.
        Bitmap face = Faces.face(false);
        byte[] frame = Faces.nv21(face, 90);
        Rect box = api.faceDetectB(face, 0).get(0);
        float[] feature = api.getFaceFeatureBitmap(face, 0, box);
        FacePredictor predictor = FacePredictor.getInstance();
        api.initFaceLivenessPredictor();

        // The licence's own state query: this device is not authorised, every model stays loaded.
        assertNotEquals(0, predictor.getActiveState(activity));
        // After the state query every call gives its failure value: NO_FACE for detection, null
        // for features and attributes, -1 for comparison and liveness, 0 for quality, and -1 from
        // the predictor inits.
        assertEquals(NO_FACE, api.faceDetectB(face, 0));
        assertEquals(NO_FACE, api.faceDetect(frame, 480, 640, 90));
        assertNull(api.registerFace(face, 0));
        assertNull(api.getFaceFeatureBitmap(face, 0, box));
        assertNull(api.getFaceFeature(frame, 480, 640, box, 90));
        assertEquals(-1, api.compareFaceFeature(feature, feature), 0);
        assertEquals(-1, api.liveDetectBitmap(face, 0, box));
        assertEquals(-1, api.liveDetect(frame, 480, 640, 90, box));
        assertNull(api.getFaceLibInfo(face, 0, box));
        assertEquals(0, predictor.getFaceQualityBitmap(face, 0, box));
        assertEquals(-1, predictor.initFaceRecPredictor());
        assertEquals(-1, predictor.initFaceAttrPredictor());
        assertEquals(-1, predictor.initFaceLivenessPredictor());

        // Activated again, with the anti-spoofing model loaded but no landmarker.
        AppSession.activate(AppSession.menu(activity));
        // With the face recognition predictor unloaded, liveness again returns -1 for both the
        // bitmap and the frame.
        predictor.uninitFaceRecPredictor();
        assertEquals(-1, api.liveDetectBitmap(face, 0, box));
        assertEquals(-1, api.liveDetect(frame, 480, 640, 90, box));
    }
}
