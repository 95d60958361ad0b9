/*
 * Builds a SettingsFragment subclass with one row of each adapter type and every listener, taps
 * each row as a user would and checks the ordered event strings the listeners record.
 * CallerSettings adds its rows and listeners in onCreate, which runs before the fragment's view,
 * so the list shows them once it exists. Every row's mFlag equals its title, so each event names
 * the row that fired it. The second test covers a permission result with empty arrays and a toast
 * asked for after the fragment has been removed.
 */
package com.lorrevan.idatalib.fragment;

import static com.lorrevan.idatalib.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupWindow;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrevan.idatalib.Host;
import com.lorrevan.idatalib.R;
import com.lorrevan.idatalib.widget.SwitchExt;
import com.lorrevan.idatalib.widget.input_dialog.InputDialog;
import com.lorrevan.idatalib.widget.waiting_dialog.WaitingDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A caller's fragment on SettingsFragment with one row of each kind and every listener. */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    /**
     * events collects one string per listener call, in call order.
     */
    public static class CallerSettings extends SettingsFragment {
        final List<String> events = new ArrayList<>();

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Rows are added in display order from position 0, so Reset, the third, reports
            // position 2.
            addDataInfo(row(new DataInfo(), SettingsAdapter.TYPE_CATEGORY, "Camera", null));
            addDataInfo(row(new DataInfo(), SettingsAdapter.TYPE_DETAIL, "Version", "1.0"));
            addDataInfo(row(new DataInfo(), SettingsAdapter.TYPE_BUTTON, "Reset", "all values"));
            DataInfo sound = row(new DataInfo(), SettingsAdapter.TYPE_CHECKBOX, "Sound", "on start");
            // Sound starts checked, so its first tap reports false.
            sound.mState = true;
            addDataInfo(sound);
            SpinnerDataInfo mode = row(new SpinnerDataInfo(), SettingsAdapter.TYPE_SPINNER, "Mode", "A");
            mode.mDialogTitle = "Pick a mode";
            mode.mDialogTitles = new String[]{"A", "B"};
            // Titles and values are parallel arrays: picking "B" reports which 1 and value 20.
            mode.mDialogValues = new int[]{10, 20};
            addDataInfo(mode);
            InputNumDataInfo count = row(new InputNumDataInfo(), SettingsAdapter.TYPE_INPUT_NUM, "Count", "3");
            count.mDialogTitle = "Set the count";
            // The default value fills the input field when the dialog opens, hence the "3" checked
            // below.
            count.mDefaultValue = "3";
            addDataInfo(count);

            setOnCheckedListener((view, flag, position) -> events.add("clicked " + flag + " " + position));
            setOnCheckStateChangeListener((view, flag, position, checked) -> events.add(flag + " " + checked));
            setOnSpinnerClickedListener((window, which, value, info) -> events.add(info.mFlag + " " + which + " " + value));
            setOnInputNumDialogClickedListener(new OnInputNumDialogClickedListener() {
                @Override
                public boolean onOkClicked(InputDialog dialog, String newValue, InputNumDataInfo info) {
                    events.add(info.mFlag + " = " + newValue);
                    // Returning false keeps the input dialog open, which is how an empty value is
                    // refused.
                    return !newValue.isEmpty();
                }

                @Override
                public void onCancelClicked() {
                    events.add("cancelled");
                }
            });
        }

        /**
         * Fills the fields every row shares and returns the same object, typed as the subclass
         * passed in, so callers can set the rest.
         */
        private static <T extends DataInfo> T row(T info, int type, String title, String summary) {
            info.mType = type;
            info.mTitle = title;
            info.mSummary = summary;
            info.mFlag = title;
            return info;
        }
    }

    @Test
    public void eachRowKindShowsAndReportsToItsListener() throws InterruptedException {
        CallerSettings settings = new CallerSettings();
        AppCompatActivity activity = Host.show(settings);
        RecyclerView list = activity.findViewById(R.id.fs_recyclerView);
        List<String> events = settings.events;

        assertEquals("1.0", text(Host.row(list, "Version"), R.id.fsi_summary));
        // Tapping a detail row adds no event, as the expected list below shows.
        Host.row(list, "Version").performClick();
        ((SwitchExt) Host.row(list, "Camera").findViewById(R.id.fsi_switchExt)).findViewById(R.id.switchBt).performClick();
        // The button row reports through the clicked listener with its flag and adapter position.
        Host.row(list, "Reset").findViewById(R.id.fsi_btOpt).performClick();
        CheckBox sound = Host.row(list, "Sound").findViewById(R.id.fsi_checkBox);
        assertTrue(sound.isChecked());
        sound.performClick();
        assertEquals(Arrays.asList("Camera true", "clicked Reset 2", "Sound false"), events);
        events.clear();

        Host.row(list, "Mode").performClick();
        Host.idle();
        PopupWindow popup = Host.latestPopup();
        assertTrue(popup.isShowing());
        assertEquals("Pick a mode", text(popup.getContentView(), R.id.lpw_title));
        // Tapping entry 1 closes the popup and reports which 1 with value 20.
        assertEquals("B", Host.pick(1));
        assertFalse(popup.isShowing());
        assertEquals(Arrays.asList("Mode 1 20"), events);
        events.clear();

        // numeric input: an empty value is refused by the listener, OK with a value closes, Cancel reports
        Dialog input = openInput(list);
        assertEquals("Set the count", text(input.getWindow().getDecorView(), R.id.di_titleBar));
        EditText edit = input.findViewById(R.id.di_editText);
        assertEquals("3", edit.getText().toString());
        // The empty value still reaches the listener, which records "Count = " and refuses it, so
        // the dialog stays up.
        edit.setText("");
        input.findViewById(R.id.di_btOk).performClick();
        assertTrue(input.isShowing());
        edit.setText("7");
        input.findViewById(R.id.di_btOk).performClick();
        assertFalse(input.isShowing());
        input = openInput(list);
        // Cancel closes the dialog without calling onOkClicked and records "cancelled".
        input.findViewById(R.id.di_btCancle).performClick();
        assertFalse(input.isShowing());
        assertEquals(Arrays.asList("Count = ", "Count = 7", "cancelled"), events);

        // from a worker thread the waiting dialog is made and shown on the UI thread
        Thread worker = new Thread(() -> settings.showWaitingDialog(R.string.waiting_prompt));
        worker.start();
        worker.join();
        Host.idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof WaitingDialog && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void anInterruptedPermissionRequestIsDeniedAndALateToastNeedsNoActivity() {
        CallerSettings settings = new CallerSettings();
        AppCompatActivity activity = Host.show(settings);
        // an interrupted request comes back with empty arrays
        settings.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertEquals(Host.str(R.string.permissions_denied), ShadowToast.getTextOfLatestToast());
        // a task that ends after the fragment left shows nothing
        activity.getSupportFragmentManager().beginTransaction().remove(settings).commitNow();
        settings.showShortToast(R.string.permissions_denied);
        // The count stays at one: the call after removal shows no toast and does not throw.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    private static Dialog openInput(RecyclerView list) {
        // Tapping the numeric row opens its InputDialog.
        Host.row(list, "Count").performClick();
        Host.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof InputDialog && dialog.isShowing());
        return dialog;
    }
}
