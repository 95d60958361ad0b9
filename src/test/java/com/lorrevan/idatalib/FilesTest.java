/*
 * Robolectric tests that drive FileSelectorDialog in its folder, single-file, multi-file and save
 * modes by clicking its views and then check what the listener collected. They also cover
 * BaseFragment's album picker and the file that PrintLocalLog writes. setUp builds an activity and
 * a docs folder, with one subfolder and three empty files, under
 * ComUtils.getExternalStorageDirectory. Every dialog is opened through open, which records
 * confirmed paths and cancellations in the shared result list. The helpers find rows by their
 * label text, not by position.
 */
package com.lorrevan.idatalib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrevan.idatalib.common.ComUtils;
import com.lorrevan.idatalib.fragment.BaseFragment;
import com.lorrevan.idatalib.fragment.SettingsFragment;
import com.lorrevan.idatalib.log.PrintLocalLog;
import com.lorrevan.idatalib.widget.file_manager_dialog.FileSelectorDialog;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** FileSelectorDialog in its four modes, BaseFragment.getImageFromAlbum and PrintLocalLog. */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private AppCompatActivity activity;
    private String docs;
    /**
     * Shared sink for listener and callback output; JUnit creates a new test instance for each
     * method, so it starts empty in every test.
     */
    private final List<String> result = new ArrayList<>();
    /**
     * When true, the listener refuses a confirmation, which must keep the dialog open.
     */
    private boolean refuse;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        File root = ComUtils.getExternalStorageDirectory();
        File folder = new File(root, "docs");
        // mkdirs also creates docs itself, so the files below have a folder to go in.
        new File(folder, "sub").mkdirs();
        new File(folder, "a.txt").createNewFile();
        new File(folder, "b.log").createNewFile();
        new File(folder, "c.png").createNewFile();
        docs = folder.getAbsolutePath();
    }

    @Test
    public void folderModeNavigatesAndReturnsTheTickedFolder() {
        FileSelectorDialog dialog = open(null, "", FileSelectorDialog.MODE_FOLDER, null);
        assertEquals(Host.str(R.string.title_select_folder), Host.text(dialog.getWindow().getDecorView(), R.id.fsd_title));
        // Confirming with nothing ticked only shows a toast and adds nothing to result, which the
        // single-entry assert below relies on.
        dialog.findViewById(R.id.fsd_btOk).performClick();
        assertEquals(Host.str(R.string.select_folder), ShadowToast.getTextOfLatestToast());
        tap(dialog, "docs");
        // Folder mode hides files, so docs lists only sub.
        assertEquals(Collections.singletonList("sub"), names(dialog));
        assertEquals("/docs", Host.text(dialog.getWindow().getDecorView(), R.id.fsd_indicator));
        tick(dialog, "sub");
        dialog.findViewById(R.id.fsd_btOk).performClick();
        // Ticking a folder and confirming returns its absolute path and closes the dialog.
        assertEquals(Collections.singletonList(docs + "/sub"), result);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void singleFileModeReturnsTheTappedFileOfTheFilter() {
        // The filter "TXT; .log" shows that suffixes match in any case, with or without the dot
        // and with spaces around the separator; c.png drops out.
        FileSelectorDialog dialog = open("Pick", "docs", FileSelectorDialog.MODE_SINGLE_FILE, "TXT; .log");
        assertEquals(Arrays.asList("a.txt", "b.log", "sub"), names(dialog));
        // There is no OK row in this mode, because tapping a file confirms it at once.
        assertEquals(View.GONE, dialog.findViewById(R.id.fsd_btOkParent).getVisibility());
        assertEquals("Pick", Host.text(dialog.getWindow().getDecorView(), R.id.fsd_title));
        // Back from docs goes up to the root, and the test waits for docs to be listed before
        // tapping it again.
        dialog.findViewById(R.id.fsd_btBack).performClick();
        waitForList(dialog, "docs");
        tap(dialog, "docs");
        refuse = true;
        // Clicked directly rather than through tap, because a refused pick leaves the list
        // unchanged and tap would wait for a change that never comes.
        entry(dialog, "a.txt").performClick();
        Host.idle();
        assertTrue("a refused file keeps the dialog open", dialog.isShowing());
        refuse = false;
        tap(dialog, "b.log");
        // The refused a.txt is in result too, because onConfirm adds the paths before it answers.
        assertEquals(Arrays.asList(docs + "/a.txt", docs + "/b.log"), result);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void multiFileModeReturnsEveryTickedFile() {
        FileSelectorDialog dialog = open(null, "/docs", FileSelectorDialog.MODE_MULTI_FILE, null);
        tick(dialog, "a.txt");
        tick(dialog, "c.png");
        tick(dialog, "b.log");
        // Ticking c.png a second time unticks it, so only a.txt and b.log come back.
        tick(dialog, "c.png");
        dialog.findViewById(R.id.fsd_btOk).performClick();
        assertEquals(Arrays.asList(docs + "/a.txt", docs + "/b.log"), result);
    }

    @Test
    public void saveModeReturnsTheNameWithTheChosenSuffix() {
        // Even with a suffix filter the listing shows only sub, so this mode lists folders and the
        // filter feeds the suffix spinner.
        FileSelectorDialog dialog = open(null, "docs", FileSelectorDialog.MODE_FOLDER_FILE, ".csv;.txt");
        assertEquals(Collections.singletonList("sub"), names(dialog));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.fsd_fileZone).getVisibility());
        // Confirming without a file name shows a toast and keeps the dialog open.
        dialog.findViewById(R.id.fsd_btOk).performClick();
        assertEquals(Host.str(R.string.input_filename), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.fsd_etFileName)).setText("report");
        ((Spinner) dialog.findViewById(R.id.fsd_spFileSuffix)).setSelection(1);
        // Spinner index 1 is .txt, the second suffix of the filter, so the name becomes report.txt
        // in the current folder.
        dialog.findViewById(R.id.fsd_btOk).performClick();
        assertEquals(Collections.singletonList(docs + "/report.txt"), result);

        // A second dialog without a filter checks that cancel reports through onCancel; result
        // still holds the path from the first dialog.
        dialog = open(null, "docs", FileSelectorDialog.MODE_FOLDER_FILE, null);
        dialog.findViewById(R.id.fsd_btCancle).performClick();
        Host.idle();
        assertEquals(docs + "/report.txt cancelled", String.join(" ", result));
    }

    @Test
    public void getImageFromAlbumHandsThePickedPictureToTheCallback() {
        SettingsFragment fragment = new SettingsFragment();
        Activity host = Host.show(fragment);
        BaseFragment.OnGetImageFromAlbumCallback callback = new BaseFragment.OnGetImageFromAlbumCallback() {
            @Override
            public void onGetImageFromAlbumSuccess(Uri uri) {
                result.add(uri.toString());
            }

            @Override
            public void onGetImageFromAlbumFailed() {
                result.add("failed");
            }
        };
        fragment.getImageFromAlbum(callback);
        // The fragment must start a picker for a result, and the shadow returns that request so
        // the test can answer it.
        ShadowActivity.IntentForResult request = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, request.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, request.intent.getData());
        assertEquals("image/*", request.intent.getType());
        Uri picture = Uri.parse("content://media/external/images/media/7");
        // RESULT_OK with a data Uri must reach onGetImageFromAlbumSuccess with that same Uri.
        shadowOf(host).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(picture));
        fragment.getImageFromAlbum(callback);
        // RESULT_CANCELED with no data must reach onGetImageFromAlbumFailed.
        shadowOf(host).receiveResult(shadowOf(host).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList(picture.toString(), "failed"), result);
    }

    @Test
    public void printLocalLogWritesItsLogFile() throws Exception {
        File dir = new File(temp.getRoot(), "logs");
        // The test does not create dir, so PrintLocalLog has to create it.
        PrintLocalLog.init("demo", dir.getPath(), 2, 1024 * 1024, false);
        PrintLocalLog.i("Camera", "opened");
        PrintLocalLog.e("Camera", "failed");
        // The file is read at once with no wait, so both lines must be on disk as soon as i and e
        // return.
        String log = new String(Files.readAllBytes(new File(dir, "logcat.txt").toPath()), StandardCharsets.UTF_8);
        // An expected line holds the level letter, then the init name and the tag joined by a
        // slash; the leading space leaves room for whatever comes before it.
        assertTrue(log, log.contains(" I demo/Camera: opened"));
        assertTrue(log, log.contains(" E demo/Camera: failed"));
    }

    private FileSelectorDialog open(String title, String path, int mode, String filter) {
        FileSelectorDialog dialog = new FileSelectorDialog(activity, title, path, mode, filter);
        dialog.setListener(new FileSelectorDialog.OnFileManagerListener() {
            @Override
            public boolean onConfirm(ArrayList<String> filePathList) {
                result.addAll(filePathList);
                // Returning false keeps the dialog open, as the refuse case checks.
                return !refuse;
            }

            @Override
            public void onCancel() {
                result.add("cancelled");
            }
        });
        dialog.show();
        // The listing may not be there right after show, so tests wait for rows before they read
        // them.
        Host.waitFor(() -> list(dialog).getChildCount() > 0);
        return dialog;
    }

    private static RecyclerView list(FileSelectorDialog dialog) {
        return dialog.findViewById(R.id.fsd_recyclerView);
    }

    private static List<String> names(FileSelectorDialog dialog) {
        List<String> names = new ArrayList<>();
        RecyclerView list = list(dialog);
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(Host.text(list.getChildAt(i), R.id.dfmi_textView));
        }
        return names;
    }

    private static View entry(FileSelectorDialog dialog, String name) {
        int index = names(dialog).indexOf(name);
        assertTrue(name + " in " + names(dialog), index >= 0);
        return list(dialog).getChildAt(index);
    }

    private static void waitForList(FileSelectorDialog dialog, String name) {
        Host.waitFor(() -> names(dialog).contains(name));
    }

    private static void tap(FileSelectorDialog dialog, String name) {
        String before = names(dialog).toString();
        entry(dialog, name).performClick();
        // Done when the dialog has closed, or when a non-empty listing differs from the one before
        // the click, that is, after navigation.
        Host.waitFor(() -> !dialog.isShowing() || !names(dialog).isEmpty() && !names(dialog).toString().equals(before));
    }

    private static void tick(FileSelectorDialog dialog, String name) {
        // The row's check box is clicked rather than the row, because a row click opens a folder
        // or picks a file.
        entry(dialog, name).findViewById(R.id.dfmi_checkBox).performClick();
        Host.idle();
    }
}
