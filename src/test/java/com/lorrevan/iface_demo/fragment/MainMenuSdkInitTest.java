/*
 * Checks that starting the activity with SDK init builds every face model of FacePredictor, and
 * that destroying the activity closes them. The test first drops models left by earlier tests and
 * stores an SDK name that is not supported. Starting the activity must then show and dismiss the
 * initialising dialog, fall back to the single supported SDK and open the database. The models are
 * read from FacePredictor's static fields by reflection and kept in an array, so after destroy the
 * same objects can be checked as closed even though the fields are null.
 */
package com.lorrevan.iface_demo.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.database.sqlite.SQLiteDatabase;

import com.lorrevan.faceSDK.FacePredictor;
import com.lorrevan.idatalib.widget.waiting_dialog.WaitingDialog;
import com.lorrevan.iface_demo.MainActivity;
import com.lorrevan.iface_demo.R;
import com.lorrevan.iface_demo.Screens;
import com.lorrevan.iface_demo.api_interface.FaceSdkManager;
import com.lorrevan.iface_demo.api_interface.idata_face.IDataFace;
import com.lorrevan.iface_demo.common.Config;
import com.lorrevan.iface_demo.database.DataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

/** SDK init from the menu builds the face models through the engine; closing the menu releases them. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuSdkInitTest {
    /**
     * Names of static fields on FacePredictor, one per model. A wrong name makes model() throw
     * NoSuchFieldException, which fails the test.
     */
    private static final String[] MODELS = {"mFaceDetector", "mFaceLandmarker5", "mFaceLandmarker68",
            "mFaceRecognizer", "mQuality", "mMaskDetector", "mAgePredictor", "mGenderPredictor"};

    @Test
    public void initSdkBuildsModelsAndOnDestroyReleasesThem() throws Exception {
        FacePredictor predictor = FacePredictor.getInstance();
        predictor.uninitFaceRecPredictor();     // start without models, whichever test ran before
        predictor.uninitFaceAttrPredictor();

        Config.init(RuntimeEnvironment.getApplication());
        Config.setCurSdkFlag("retired");        // stored for an SDK this version no longer has
        ActivityController<MainActivity> app = AppSession.startActivated();
        MainActivity activity = app.get();

        Dialog waiting = null;
        // Keeps the last WaitingDialog among all the dialogs shown so far.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof WaitingDialog) {
                waiting = dialog;
            }
        }
        assertNotNull("waiting dialog shown", waiting);
        assertTrue(Screens.texts(waiting.getWindow().getDecorView()).contains(activity.getString(R.string.initializing)));
        // Init has finished by the time startActivated returns, so the dialog was shown with the
        // initializing text and is already gone.
        assertFalse(waiting.isShowing());

        String name = predictor.getSDKName();
        // The predictor's name is the only supported SDK; the stored "retired" flag must be
        // replaced by it, and the current API must be IDataFace.
        assertArrayEquals(new String[]{name}, FaceSdkManager.getInstance().getSupportedSdkName());
        assertEquals(name, Config.getCurSdkFlag());
        assertTrue(FaceSdkManager.getInstance().getCurFaceApi() instanceof IDataFace);
        Object[] models = new Object[MODELS.length];
        for (int i = 0; i < MODELS.length; i++) {
            models[i] = model(MODELS[i]);
            assertNotNull(MODELS[i], models[i]);
            assertFalse(MODELS[i], closed(models[i]));
        }
        // The database object is taken while open, so that after destroy the same object can be
        // checked as closed.
        SQLiteDatabase db = DataManager.getInstance().getDb();
        assertTrue(db.isOpen());

        // Destroy must null every model field, close each object kept above, clear the current API
        // and close the database.
        app.pause().stop().destroy();
        for (int i = 0; i < MODELS.length; i++) {
            assertNull(MODELS[i], model(MODELS[i]));
            assertTrue(MODELS[i], closed(models[i]));
        }
        assertNull(FaceSdkManager.getInstance().getCurFaceApi());
        assertFalse(db.isOpen());
    }

    /**
     * get(null) works only because the fields are static.
     */
    private static Object model(String name) throws Exception {
        Field field = FacePredictor.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /**
     * getDeclaredField does not search superclasses, so isClose must be declared on the model's
     * own class.
     */
    private static boolean closed(Object model) throws Exception {
        Field field = model.getClass().getDeclaredField("isClose");
        field.setAccessible(true);
        return field.getBoolean(model);
    }
}
