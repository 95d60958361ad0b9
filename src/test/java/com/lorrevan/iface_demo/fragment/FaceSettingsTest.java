/*
 * Drives the settings screen of a started MainActivity under Robolectric, from opening it to the
 * register screen. It registers a back and a front camera, opens the settings list and checks the
 * rows, then picks the second camera in the popup list. The pick must show at once in a toast and
 * in the row, be stored in Config, survive leaving and reopening the screen, and finally reach
 * IDataFaceDemoSettings as the camera id once the register screen opens. Every click or back press
 * is followed by the same Screens.waitFor call before the next check.
 */
package com.lorrevan.iface_demo.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.camera2.CameraCharacteristics;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.RecyclerView;

import com.lorrevan.idatalib.camera2.Camera2ParamSettings;
import com.lorrevan.idatalib.common.ComUtils;
import com.lorrevan.iface_demo.MainActivity;
import com.lorrevan.iface_demo.R;
import com.lorrevan.iface_demo.Screens;
import com.lorrevan.iface_demo.api_interface.FaceSdkManager;
import com.lorrevan.iface_demo.common.Config;
import com.lorrevan.iface_demo.settings.IDataFaceDemoSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Settings: the camera choice is shown, stored and used by the next camera screen; the version row. */
@RunWith(RobolectricTestRunner.class)
public class FaceSettingsTest {
    @Test
    public void cameraChoiceReachesNextCameraScreenAndVersionShows() throws Exception {
        // Two cameras with ids "0" (back) and "1" (front) give the choice two entries, so picking
        // the second can be traced to id "1" at the end.
        AppSession.addCamera("0", CameraCharacteristics.LENS_FACING_BACK);
        AppSession.addCamera("1", CameraCharacteristics.LENS_FACING_FRONT);
        MainActivity activity = AppSession.startActivated().get();
        activity.findViewById(R.id.btAppConfig).performClick();
        Screens.waitFor(() -> true, 0);
        RecyclerView rows = activity.findViewById(R.id.fs_recyclerView);
        String[] choices = activity.getResources().getStringArray(R.array.settings_spinner);
        List<String> shown = Screens.texts(rows);
        // The rows must hold both headings and the first choice as the current camera before
        // anything is picked. They must also hold the version heading and version_info filled with
        // "1.0", the current SDK's name and ComUtils.getVersion(). containsAll ignores order and
        // extra texts, and on failure the message prints the whole list.
        assertTrue(shown.toString(), shown.containsAll(List.of(activity.getString(R.string.camera_setting),
                activity.getString(R.string.switch_camera_setting), choices[0], activity.getString(R.string.version),
                String.format(activity.getString(R.string.version_info), "1.0",
                        FaceSdkManager.getInstance().getCurFaceApi().getSdkName(), ComUtils.getVersion()))));

        // Child 1 of the recycler is the camera row; the later checks read the same child for its
        // current value.
        rows.getChildAt(1).performClick();
        // The popup is outside the activity's view tree, so it is taken from the application
        // shadow as the latest one opened.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView list = popup.getContentView().findViewById(R.id.lpw_list);
        // Here Screens.texts of the popup yields only the title, so the two entries are checked
        // through the adapter instead, in the order of R.array.settings_spinner.
        assertEquals(List.of(activity.getString(R.string.choose_camera)), Screens.texts(popup.getContentView()));
        assertEquals(List.of(choices), List.of(list.getAdapter().getItem(0), list.getAdapter().getItem(1)));
        // Clicks position 1 (id 1), the second choice, with a row view built by the adapter
        // itself.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Screens.waitFor(() -> true, 0);
        // Picking must close the popup, end the toast with the chosen text, show it in the row and
        // store its position 1 in Config.
        assertFalse(popup.isShowing());
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().endsWith(choices[1]));
        assertTrue(Screens.texts(rows.getChildAt(1)).contains(choices[1]));
        assertEquals(1, Config.getSwitchCamera());

        activity.onBackPressed();
        Screens.waitFor(() -> true, 0);
        activity.findViewById(R.id.btAppConfig).performClick();
        Screens.waitFor(() -> true, 0);
        // The list is looked up again because reopening the screen builds new views; the row must
        // show the stored choice, not choices[0].
        List<String> cameraRow = Screens.texts(((RecyclerView) activity.findViewById(R.id.fs_recyclerView)).getChildAt(1));
        assertTrue(cameraRow.toString(), cameraRow.contains(choices[1]));
        activity.onBackPressed();
        Screens.waitFor(() -> true, 0);
        activity.findViewById(R.id.btRegister).performClick();
        Screens.waitFor(() -> true, 0);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.rootView) instanceof BitmapRegisterFragment);
        // Opening the register screen applies the stored choice: both the camera to open and the
        // settings camera are the front camera's id "1".
        Camera2ParamSettings settings = IDataFaceDemoSettings.getInstance();
        assertEquals("1", settings.getOpenCameraId());
        assertEquals("1", settings.getSettingCameraId());
    }
}
