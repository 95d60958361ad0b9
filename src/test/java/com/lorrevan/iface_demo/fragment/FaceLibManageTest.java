/*
 * Exercises the face library screen: batch registration from folders on external storage, the
 * paged list, search, ticking and deleting rows, clearing all, and a batch that outlives the
 * activity. Each test starts activated, with an empty table and an emptied failThumbnail folder,
 * because the tests count the pictures that end up there after failing. jpeg writes pictures into
 * folders made by folder. startBatch walks the confirm prompt and the file selector, and batch
 * then waits for the final count dialog. Buttons and rows are found by their shown text through
 * Screens.texts, row and click.
 */
package com.lorrevan.iface_demo.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lorrevan.idatalib.common.ComUtils;
import com.lorrevan.idatalib.common.ImageUtils;
import com.lorrevan.idatalib.widget.file_manager_dialog.FileSelectorDialog;
import com.lorrevan.idatalib.widget.waiting_dialog.WaitingDialog;
import com.lorrevan.iface_demo.Faces;
import com.lorrevan.iface_demo.MainActivity;
import com.lorrevan.iface_demo.R;
import com.lorrevan.iface_demo.Screens;
import com.lorrevan.iface_demo.api_interface.FaceApi;
import com.lorrevan.iface_demo.api_interface.FaceSdkManager;
import com.lorrevan.iface_demo.common.Utils;
import com.lorrevan.iface_demo.database.info.FaceLibInfo;
import com.lorrevan.iface_demo.database.table.TB_faceLib;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/** The face library screen: batch registration from a folder, the list, search, delete and clear. */
@RunWith(RobolectricTestRunner.class)
public class FaceLibManageTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Relative to the work folder.
     */
    private static final String FAILED = "faceLib/failThumbnail";

    @Before
    public void start() throws Exception {
        controller = AppSession.startActivated();
        activity = controller.get();
        TB_faceLib.getInstance().clearTable();
        // listFiles returns null when the folder does not exist yet, hence the empty array.
        File[] failed = new File(Utils.getWorkFolder(), FAILED).listFiles();
        for (File file : failed == null ? new File[0] : failed) {
            file.delete();
        }
    }

    @Test
    public void batchRegistersFolderAndSetsFailuresAside() throws Exception {
        // Expected result: one alice and bob are stored, while the other alice, carol and dave
        // fail, giving counts 2 and 3. The text file counts toward the progress total of 6 but
        // toward neither result.
        File folder = folder("batch");
        jpeg(folder, "alice-001.jpg", Faces.face(false));
        jpeg(folder, "bob.jpg", Faces.face(true));
        jpeg(folder, "alice-002.jpg", Faces.face(false));
        jpeg(folder, "carol-003.jpg", Faces.noFace());
        jpeg(folder, "dave-004.jpg", Faces.blurred());
        Files.write(new File(folder, "notes.txt").toPath(), "no picture".getBytes());
        View screen = open();

        batch(screen, "batch");

        String count = Screens.dialogTexts().stream().filter(t -> t.startsWith(text(R.string.prompt_success_register_count))).findFirst().get();
        assertTrue(count, count.contains(text(R.string.prompt_fail_register_count)));
        // Every run of non-digits becomes one space, so a message holding only the counts 2 and 3
        // reduces to "2 3".
        assertEquals("2 3", count.replaceAll("\\D+", " ").trim());
        // Takes the last WaitingDialog shown and reads its first text, the last progress line.
        String progress = Screens.texts(ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof WaitingDialog)
                .reduce((a, b) -> b).get().getWindow().getDecorView()).get(0);
        // The progress line may name any of the four people at any step from 1 to 6, since the
        // order of files in the folder is not fixed.
        assertTrue(progress, Stream.of("alice", "bob", "carol", "dave").anyMatch(n -> IntStream.rangeClosed(1, 6)
                .anyMatch(i -> progress.equals(String.format(text(R.string.prompt_register_progress), n, i, 6)))));

        FaceApi api = FaceSdkManager.getInstance().getCurFaceApi();
        Map<String, FaceLibInfo> rows = new HashMap<>();
        for (FaceLibInfo info : TB_faceLib.getInstance().queryAllData(api.getSdkName())) {
            // put returns the previous value, so assertNull fails as soon as a name appears twice
            // in the table.
            assertNull(info.name, rows.put(info.name, info));
        }
        assertEquals(Set.of("alice", "bob"), rows.keySet());
        // bob.jpg has no "-NNN" part, and its row has no id.
        assertNull(rows.get("bob").id);
        Point size = ComUtils.getScreenSize();
        // The expected age and gender are recomputed from bob.jpg scaled to the screen size and
        // detected at rotation 0; the stored values must equal them.
        Bitmap bob = ImageUtils.scaledBitmap(ImageUtils.fetchBitmapFromPath(new File(folder, "bob.jpg").getPath()), size.x, size.y);
        FaceLibInfo expected = api.getFaceLibInfo(bob, 0, api.faceDetectB(bob, 0).get(0));
        assertEquals(expected.age, rows.get("bob").age);
        assertEquals(expected.gender, rows.get("bob").gender);

        List<String> failed = Arrays.asList(new File(Utils.getWorkFolder(), FAILED).list());
        assertTrue(failed.toString(), failed.containsAll(List.of("carol-003.jpg", "dave-004.jpg")));
        // Whichever alice was stored keeps its number as id, and the other alice file must be
        // among the failures.
        String alice = rows.get("alice").id;
        assertTrue(alice, Set.of("001", "002").contains(alice));
        assertTrue(failed.toString(), failed.contains(alice.equals("001") ? "alice-002.jpg" : "alice-001.jpg"));
        // Exactly the two failing pictures and the duplicate alice, nothing more.
        assertEquals(3, failed.size());
        List<String> shown = Screens.texts(screen);
        assertTrue(shown.toString(), shown.containsAll(List.of("alice", alice, "bob")));

        // A face the library cannot store (its feature folder blocked by a file) fails too.
        File features = new File(Utils.getWorkFolder(), "faceLib/features");
        // Moving the features folder aside and putting a plain file at its path blocks feature
        // writes; finally restores the folder even when an assertion fails.
        File kept = new File(features.getPath() + ".kept");
        assertTrue(features.renameTo(kept) && features.createNewFile());
        try {
            jpeg(folder("store"), "erin.jpg", Faces.face(true));
            Screens.dialogs().forEach(Dialog::dismiss);
            batch(screen, "store");
            // This time the count reads 0 stored and 1 failed.
            assertTrue(Screens.dialogTexts().stream().anyMatch(t -> t.replaceAll("\\D+", " ").trim().equals("0 1")));
            assertTrue(new File(Utils.getWorkFolder(), FAILED + "/erin.jpg").exists());
            // The two earlier rows remain and erin adds none.
            assertEquals(2, TB_faceLib.getInstance().getCount(api.getSdkName()));
        } finally {
            features.delete();
            kept.renameTo(features);
        }
    }

    @Test
    public void libraryListsPagesSearchesDeletesAndClears() throws Exception {
        View screen = open();
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.emptyPromptView).getVisibility());
        assertEquals(View.GONE, list.getVisibility());
        File folder = folder("people");
        jpeg(folder, "pa-1.jpg", Faces.face(false));
        // Copies pa-1.jpg as pb-1 through pl-1, giving twelve identical pictures under twelve
        // names.
        for (char c = 'b'; c <= 'l'; c++) {
            Files.copy(new File(folder, "pa-1.jpg").toPath(), new File(folder, "p" + c + "-1.jpg").toPath());
        }
        batch(screen, "people");
        Screens.dialogs().forEach(Dialog::dismiss);

        assertEquals(View.VISIBLE, list.getVisibility());
        // Only 11 of the 12 rows show on the first page; a long upward drag past the end loads
        // more, and then the adapter reports 13 items.
        assertEquals(11, list.getAdapter().getItemCount());
        List<String> shown = Screens.texts(list);
        assertTrue(shown.toString(), shown.contains(text(R.string.regiter_time) + ComUtils.convertLong2Time(
                TB_faceLib.getInstance().queryAllData(FaceSdkManager.getInstance().getCurFaceApi().getSdkName()).get(0).registerTime)));
        drag(list, -3000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(13, list.getAdapter().getItemCount());

        ((SwipeRefreshLayout.OnRefreshListener) fragment()).onRefresh();
        assertEquals(11, list.getAdapter().getItemCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(((SwipeRefreshLayout) screen.findViewById(R.id.swipe_refresh_layout)).isRefreshing());

        String sdk = FaceSdkManager.getInstance().getCurFaceApi().getSdkName();
        View delete = screen.findViewById(R.id.delete_face);
        // The first row is not pc, so ticking it and then searching pc checks that a tick does not
        // carry over to the filtered list.
        assertFalse(Screens.texts(list.getChildAt(0)).contains("pc"));
        list.getChildAt(0).findViewById(R.id.checkboxFace).performClick();
        assertEquals(View.VISIBLE, delete.getVisibility());
        SearchView search = screen.findViewById(R.id.searchView);
        search.setIconified(false);
        assertEquals(View.GONE, screen.findViewById(R.id.searchHint).getVisibility());
        search.setQuery("pc", true);
        Screens.waitFor(() -> true, 0);
        // The first two texts of the filtered list are pc's name and its id 1.
        assertEquals(List.of("pc", "1"), Screens.texts(list).subList(0, 2));
        assertFalse("the tick left with its row", ((CheckBox) list.getChildAt(0).findViewById(R.id.checkboxFace)).isChecked());
        assertEquals(View.GONE, delete.getVisibility());
        delete.performClick();
        assertEquals(text(R.string.not_choose_data), ShadowToast.getTextOfLatestToast());
        assertEquals(12, TB_faceLib.getInstance().getCount(sdk));
        assertEquals(2, list.getAdapter().getItemCount());
        // A query with a hyphen is refused with a toast and leaves the two filtered items as they
        // are.
        search.setQuery("p-c", true);
        Screens.waitFor(() -> true, 0);
        assertEquals(text(R.string.search_context), ShadowToast.getTextOfLatestToast());
        assertEquals("a refused query leaves the list", 2, list.getAdapter().getItemCount());
        // Clearing the query without submitting and closing the search view brings back the hint
        // and the first page of 11.
        search.setQuery("", false);
        search.setIconified(true);
        Screens.waitFor(() -> true, 0);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.searchHint).getVisibility());
        assertEquals(11, list.getAdapter().getItemCount());

        View tick = list.getChildAt(0).findViewById(R.id.checkboxFace);
        tick.performClick();
        assertEquals(View.VISIBLE, delete.getVisibility());
        // Unticking the only ticked row hides delete again, and delete with nothing ticked only
        // toasts.
        tick.performClick();
        assertEquals(View.GONE, delete.getVisibility());
        delete.performClick();
        assertEquals(text(R.string.not_choose_data), ShadowToast.getTextOfLatestToast());
        // The names of the first two rows are read before ticking, so it is known which rows the
        // delete removes.
        List<String> ticked = List.of(Screens.texts(list.getChildAt(0)).get(0), Screens.texts(list.getChildAt(1)).get(0));
        tick.performClick();
        list.getChildAt(1).findViewById(R.id.checkboxFace).performClick();
        delete.performClick();
        Screens.waitFor(() -> true, 0);
        List<String> names = TB_faceLib.getInstance().queryData(sdk);
        assertEquals(10, names.size());
        // removeAll returns false when nothing is removed, so this proves neither ticked name is
        // still stored.
        assertFalse(names.toString(), names.removeAll(ticked));
        assertEquals(11, list.getAdapter().getItemCount());

        click(screen, text(R.string.clear_all));
        Screens.waitFor(() -> true, 0);
        assertTrue(Screens.dialogTexts().contains(text(R.string.sure_to_delete)));
        // The clear-all prompt is confirmed through its OK button, after which no rows are left
        // and the empty prompt shows.
        Screens.dialogs().get(0).findViewById(R.id.dp_btOk).performClick();
        Screens.waitFor(() -> true, 0);
        assertEquals(0, TB_faceLib.getInstance().getCount(sdk));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.emptyPromptView).getVisibility());

        // The same picture under the name pa registers again after clearing, so a cleared name is
        // free to use.
        Files.copy(new File(folder, "pa-1.jpg").toPath(), new File(folder("again"), "pa-1.jpg").toPath());
        Screens.dialogs().forEach(Dialog::dismiss);
        batch(screen, "again");
        assertEquals(List.of("pa"), TB_faceLib.getInstance().queryData(sdk));
    }

    @Test
    public void batchEndingAfterTheScreenIsGoneShowsNoCount() throws Exception {
        jpeg(folder("late"), "fay.jpg", Faces.face(true));
        // The batch is started without waiting for its count, so the activity can be torn down
        // while it runs.
        startBatch(open(), "late");
        String sdk = FaceSdkManager.getInstance().getCurFaceApi().getSdkName();
        long end = System.currentTimeMillis() + 60_000;
        // Real time and sleeps are used because the worker runs on its own thread; the wait gives
        // up after 60 s.
        while (TB_faceLib.getInstance().getCount(sdk) == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);       // the worker registers while the screen's messages wait on the main looper
        }
        Thread.sleep(200);
        // The test passes if destroying the activity and then running the queued messages throws
        // nothing and the single row stays.
        controller.pause().stop().destroy();
        Screens.waitFor(() -> true, 0);
        assertEquals(1, TB_faceLib.getInstance().getCount(sdk));
    }

    private Object fragment() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.rootView);
    }

    private String text(int id) {
        return activity.getString(id);
    }

    /** A finger drag over the view by dy pixels (past the end if far), slow enough not to fling. */
    private static void drag(View view, int dy) {
        // An upward drag starts near the bottom and a downward one near the top. Ten moves 500 ms
        // apart and an up at 6 s keep the speed low; for dy -3000 each move goes 300 px.
        int x = view.getWidth() / 2;
        int y = dy < 0 ? view.getHeight() - 10 : 10;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 500, MotionEvent.ACTION_MOVE, x, y + dy * i / 10f, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 6000, MotionEvent.ACTION_UP, x, y + dy, 0));
        Screens.waitFor(() -> true, 0);
    }

    private View open() {
        activity.findViewById(R.id.btManage).performClick();
        // Waits up to 30 s for the manage screen with no dialog open, then returns the rootView
        // container, not the fragment's own view.
        assertTrue(Screens.waitFor(() -> Screens.dialogs().isEmpty() && fragment() instanceof FaceLibManageFragment, 30_000));
        return activity.findViewById(R.id.rootView);
    }

    /** Starts a batch on the folder and waits for the count. */
    private void batch(View screen, String name) {
        startBatch(screen, name);
        String success = activity.getString(R.string.prompt_success_register_count);
        // The batch counts as ended when a count dialog is shown and no WaitingDialog remains,
        // waited up to 60 s.
        assertTrue(Screens.waitFor(() -> Screens.dialogTexts().stream().anyMatch(t -> t.startsWith(success))
                && Screens.dialogs().stream().noneMatch(d -> d instanceof WaitingDialog), 60_000));
    }

    /** Clicks batch register, confirms the prompt and ticks the folder in the selector. */
    private void startBatch(View screen, String name) {
        click(screen, activity.getString(R.string.batch_register));
        Screens.waitFor(() -> true, 0);
        Dialog prompt = Screens.dialogs().get(0);
        TextView message = prompt.findViewById(R.id.dp_message);
        // The laid-out text must fit in the view's height less its padding, so the prompt's
        // message is not cut off.
        assertTrue("the whole message shows", message.getLayout().getHeight() <= message.getHeight() - message.getTotalPaddingTop() - message.getTotalPaddingBottom());
        prompt.findViewById(R.id.dp_btOk).performClick();
        Screens.waitFor(() -> true, 0);
        Dialog selector = Screens.dialogs().stream().filter(d -> d instanceof FileSelectorDialog).findFirst().get();
        RecyclerView list = selector.findViewById(R.id.fsd_recyclerView);
        // Folder rows appear only once the selector has loaded, waited up to 10 s.
        assertTrue(Screens.waitFor(() -> row(list, name) != null, 10_000));
        row(list, name).findViewById(R.id.dfmi_checkBox).performClick();
        selector.findViewById(R.id.fsd_btOk).performClick();
    }

    private static View row(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Matches a row only when one of its texts equals the folder name exactly.
            if (Screens.texts(row).contains(name)) {
                return row;
            }
        }
        return null;
    }

    private static void click(View root, String text) {
        // Walks the whole tree and clicks every TextView whose text matches exactly, not just the
        // first one.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            root.performClick();
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                click(((ViewGroup) root).getChildAt(i), text);
            }
        }
    }

    private static File folder(String name) {
        File folder = new File(ComUtils.getExternalStorageDirectory(), name);
        // mkdirs returns false when the folder already exists; that result is ignored.
        folder.mkdirs();
        return folder;
    }

    private static void jpeg(File folder, String name, Bitmap bitmap) throws IOException {
        try (FileOutputStream out = new FileOutputStream(new File(folder, name))) {
            // Compressed at quality 95, and the stream is closed even if compress throws.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
    }
}
