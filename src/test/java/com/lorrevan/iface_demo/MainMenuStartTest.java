/*
 * Starts MainActivity with permissions granted and checks the menu fragment and its name, version
 * and manage texts. It then waits up to 120 seconds for the not-authorised prompt and confirms
 * through reflection that the fragment's mActive is non-zero. Each main button is then clicked
 * from a clean state and must raise only that prompt without leaving the menu.
 */
package com.lorrevan.iface_demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;

import androidx.fragment.app.Fragment;

import com.lorrevan.iface_demo.fragment.MainMenuFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;

/** The start: the menu is shown, activation is refused, the prompt shows and gates each button. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuStartTest {
    @Test
    public void startShowsMenuAndRefusesActivation() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.INTERNET, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        Fragment menu = activity.getSupportFragmentManager().findFragmentById(R.id.rootView);
        assertTrue(menu instanceof MainMenuFragment);
        List<String> texts = Screens.texts(activity.findViewById(R.id.rootView));
        assertTrue(texts.toString(), texts.contains(context.getString(R.string.app_name)));
        assertTrue(texts.toString(), texts.contains(String.format(context.getString(R.string.app_version), "1.0")));
        assertTrue(texts.toString(), texts.contains(context.getString(R.string.manage)));

        String notAuthorized = context.getString(R.string.not_authorization);
        assertTrue("prompt after activation", Screens.waitFor(() -> Screens.dialogTexts().contains(notAuthorized), 120_000));
        // mActive is private, so activeOf reads it by reflection; any non-zero value passes.
        assertNotEquals(0, activeOf(menu));

        for (int button : new int[]{R.id.btRegister, R.id.btRecognize, R.id.btManage, R.id.btAppConfig}) {
            // Earlier prompts are dismissed first, so the size check of 1 counts only the dialog
            // the click raises.
            for (Dialog dialog : Screens.dialogs()) {
                dialog.dismiss();
            }
            // A zero timeout still idles the main looper once before the always-true check, which
            // is how these calls flush pending main-thread work.
            Screens.waitFor(() -> true, 0);
            activity.findViewById(button).performClick();
            Screens.waitFor(() -> true, 0);
            assertEquals(1, Screens.dialogs().size());
            assertTrue(Screens.dialogTexts().contains(notAuthorized));
            assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.rootView) instanceof MainMenuFragment);
        }
    }

    private static int activeOf(Fragment menu) throws Exception {
        Field field = MainMenuFragment.class.getDeclaredField("mActive");
        field.setAccessible(true);
        return field.getInt(menu);
    }
}
