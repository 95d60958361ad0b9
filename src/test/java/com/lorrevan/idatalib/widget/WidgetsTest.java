/*
 * Drives the library's dialogs and views under Robolectric the way a caller would. Each test
 * builds a widget on a freshly set-up activity and wires listeners that append to the events list.
 * It then pokes the widget with clicks, touches or draw calls, and checks both what the screen
 * shows and the exact order of recorded events. JUnit makes a new instance per test, so events
 * starts empty every time. The two helpers at the end render a view onto a white bitmap and send
 * one touch at a chosen height.
 */
package com.lorrevan.idatalib.widget;

import static com.lorrevan.idatalib.Host.str;
import static com.lorrevan.idatalib.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lorrevan.idatalib.Host;
import com.lorrevan.idatalib.R;
import com.lorrevan.idatalib.widget.input_dialog.InputDialog;
import com.lorrevan.idatalib.widget.prompt_dialog.PromptDialog;
import com.lorrevan.idatalib.widget.waiting_dialog.WaitingDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/** The dialogs and views of the library as a caller builds and uses them. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    private AppCompatActivity activity;
    /**
     * Every listener appends here, and the final assertEquals on the whole list checks both which
     * callbacks ran and in what order.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so dialogs can be shown on
        // it.
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    @Test
    public void inputDialogButtonsHandTheTextToTheirListeners() {
        InputDialog dialog = new InputDialog(activity, "Name", "Ann", "a name");
        // The OK listener records the text and returns whether to close. events.add always returns
        // true, so the answer is just input.length() > 3: false for "Ann" (length 3), true for
        // "Annie" (length 5).
        dialog.setOkListener("Save", (d, edit, input) -> events.add("ok " + input) && input.length() > 3);
        // A null label leaves the default cancel text, which the last assertion checks against
        // R.string.cancel.
        dialog.setCancelListener(null, (d, edit, input) -> events.add("cancel " + input));
        dialog.setOtherListener("Clear", (d, edit, input) -> events.add("other " + input));
        dialog.show();
        View window = dialog.getWindow().getDecorView();
        assertEquals("Name", text(window, R.id.di_titleBar));
        assertEquals("a name", ((TextView) dialog.findViewById(R.id.di_editText)).getHint().toString());
        // Giving an other listener is what the test expects to make the third button's row
        // visible.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.di_otherParent).getVisibility());

        dialog.findViewById(R.id.di_btOk).performClick();
        assertTrue("a false answer keeps it open", dialog.isShowing());
        ((TextView) dialog.findViewById(R.id.di_editText)).setText("Annie");
        dialog.findViewById(R.id.di_btOk).performClick();
        assertFalse(dialog.isShowing());
        // After each closing click the same dialog is shown again, and its edit still holds
        // "Annie", which is why the later events carry that text.
        dialog.show();
        dialog.findViewById(R.id.di_btOther).performClick();
        assertFalse(dialog.isShowing());
        dialog.show();
        dialog.findViewById(R.id.di_btCancle).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList("ok Ann", "ok Annie", "other Annie", "cancel Annie"), events);
        assertEquals("Save", text(window, R.id.di_btOk));
        assertEquals(str(R.string.cancel), text(window, R.id.di_btCancle));
    }

    @Test
    public void promptDialogShowsOnlyTheButtonsGivenListeners() {
        PromptDialog dialog = new PromptDialog(activity, "Title", "Message");
        // Only OK has a listener here, so the cancel zone is expected to be GONE on this show.
        dialog.setOkListener(null, () -> events.add("ok"));
        dialog.show();
        assertEquals("Message", text(dialog.getWindow().getDecorView(), R.id.dp_message));
        assertEquals(str(R.string.ok), text(dialog.getWindow().getDecorView(), R.id.dp_btOk));
        assertEquals(View.GONE, dialog.findViewById(R.id.dp_cancelBtZone).getVisibility());
        dialog.findViewById(R.id.dp_btOk).performClick();
        assertFalse(dialog.isShowing());

        // Adding a cancel listener after the first show is expected to reveal the cancel zone on
        // the next show.
        dialog.setCancelListener("No", () -> events.add("cancel"));
        dialog.setOnCancelListener(d -> events.add("cancelled"));
        dialog.show();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.dp_cancelBtZone).getVisibility());
        dialog.findViewById(R.id.dp_btCancle).performClick();
        // The expected list ends with "cancelled" from the platform OnCancelListener, so the main
        // looper is idled first, letting that callback be recorded before the check.
        Host.idle();
        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList("ok", "cancel", "cancelled"), events);
    }

    @Test
    public void waitingDialogShowsItsMessageAndIgnoresBack() {
        WaitingDialog dialog = new WaitingDialog(activity);
        dialog.setMessage("Loading");
        dialog.show();
        assertEquals("Loading", text(dialog.getWindow().getDecorView(), R.id.dw_msgView));
        // onBackPressed is called directly; the dialog must stay showing, and the dismiss at the
        // end closes it.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        dialog.dismiss();
    }

    @Test
    public void intPickerStepsWithinItsRange() {
        IntPicker picker = new IntPicker(activity);
        // A range of 1..3 with a start of 2 lets both ends be reached in a few clicks.
        picker.setRange(1, 3);
        picker.setCurValue(2);
        picker.setListener((p, value) -> events.add("" + value));
        // Children are taken by position: 0 is the decrement control, 1 the value text, 2 the
        // increment control.
        View left = picker.getChildAt(0);
        TextView value = (TextView) picker.getChildAt(1);
        View right = picker.getChildAt(2);
        // Trace: 2→3 reports "3", and the second click at the top stays at 3 and reports nothing.
        // Left then gives 2 and 1, and the third left click stays at 1 silently, hence exactly
        // "3", "2", "1".
        right.performClick();
        right.performClick();
        assertEquals("3", value.getText().toString());
        left.performClick();
        left.performClick();
        left.performClick();
        assertEquals(1, picker.getCurValue());
        assertEquals("1", value.getText().toString());
        assertEquals(Arrays.asList("3", "2", "1"), events);
    }

    @Test
    public void switchExtShowsTheHintOfItsStateAndReports() {
        SwitchExt switchExt = new SwitchExt(activity);
        switchExt.setTextOn("on");
        switchExt.setTextOff("off");
        switchExt.setTag("wifi");
        // The listener receives the SwitchExt's own tag, so "wifi" in each event shows which view
        // reported.
        switchExt.setOnCheckedChangeListener((button, checked) -> events.add(button.getTag() + " " + checked));
        TextView hint = switchExt.findViewById(R.id.hint);
        assertEquals("off", hint.getText().toString());
        ((Switch) switchExt.findViewById(R.id.switchBt)).performClick();
        assertTrue(switchExt.getStatus());
        assertEquals("on", hint.getText().toString());
        // A programmatic setChecked also reaches the listener, giving the second event "wifi
        // false".
        switchExt.setChecked(false);
        assertEquals("off", hint.getText().toString());
        assertEquals(Arrays.asList("wifi true", "wifi false"), events);
    }

    @Test
    public void mainMenuViewShowsTitleAndSummaryOnlyWhenGiven() {
        // Image and summary are passed as null, so both start GONE; child 0 is the image view.
        MainMenuView item = new MainMenuView(activity, null, "Register", null);
        // mSummaryView is read directly, since it is visible to this package.
        TextView summary = item.mSummaryView;
        assertEquals(View.GONE, summary.getVisibility());
        assertEquals(View.GONE, item.getChildAt(0).getVisibility());
        item.setSummary("by camera");
        assertEquals(View.VISIBLE, summary.getVisibility());
        item.setImage(activity.getDrawable(R.drawable.folder));
        assertEquals(View.VISIBLE, item.getChildAt(0).getVisibility());
        // Attaching the item to the window and idling gives it a layout before its visible texts
        // are read.
        activity.setContentView(item);
        Host.idle();
        assertTrue(com.lorrevan.iface_demo.Screens.texts(item).containsAll(Arrays.asList("Register", "by camera")));
    }

    @Test
    public void navigationViewReportsTheLetterUnderTheFinger() {
        NavigationView view = new NavigationView(activity);
        view.layout(0, 0, 40, 560); // 28 rows of 20 px: "A" is drawn around y 20, "B" around 40
        view.setOnTouchListener(new NavigationView.OnTouchListener() {
            @Override public void onStartTouch() { events.add("start"); }
            @Override public void onSelectedLetterChange(String str) { events.add(str); }
            @Override public void onEndTouch() { events.add("end"); }
        });
        // Down at y 40 starts the touch and selects "B". The move to 45 stays in the same 20-px
        // row, so nothing new is reported. 540 lies in the last row (540 / 20 = 27, the 28th) and
        // gives "#". Up ends the touch.
        touch(view, MotionEvent.ACTION_DOWN, 40);
        touch(view, MotionEvent.ACTION_MOVE, 45);
        touch(view, MotionEvent.ACTION_MOVE, 540);
        touch(view, MotionEvent.ACTION_UP, 540);
        assertEquals(Arrays.asList("start", "B", "#", "end"), events);
    }

    @Test
    public void faceRectViewDrawsTheOutlinesItIsGiven() throws InterruptedException {
        FaceRectView view = new FaceRectView(activity);
        view.layout(0, 0, 100, 100);
        List<Point> square = Arrays.asList(new Point(20, 20), new Point(80, 20), new Point(80, 80), new Point(20, 80));
        // The square's edges run along x and y 20 and 80. So (50, 20) and (20, 50) lie on the
        // outline, while (50, 50) inside must stay white, showing that only the outline is drawn.
        view.drawRealtimeFaceInfo(Arrays.asList(new FaceRectView.DrawInfo(square, Color.RED, 1, "Ann")));
        Bitmap drawn = draw(view);
        assertEquals(Color.RED, drawn.getPixel(50, 20));
        assertEquals(Color.RED, drawn.getPixel(20, 50));
        assertEquals(Color.WHITE, drawn.getPixel(50, 50));
        // Passing null clears the outlines, so the top edge reads white again.
        view.drawRealtimeFaceInfo(null);
        assertEquals(Color.WHITE, draw(view).getPixel(50, 20));

        // a tracking thread replaces the outline while the UI thread draws frames
        List<FaceRectView.DrawInfo> face = Arrays.asList(new FaceRectView.DrawInfo(square, Color.RED));
        // The tracker runs until the finally block clears this flag, and join then waits for its
        // last call, so no thread outlives the test.
        AtomicBoolean tracking = new AtomicBoolean(true);
        Thread tracker = new Thread(() -> {
            while (tracking.get()) {
                view.drawRealtimeFaceInfo(face);
            }
        });
        tracker.start();
        Canvas frame = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        try {
            // For one second onDraw is called straight on a spare canvas while the tracker keeps
            // swapping the list; the test passes if these overlapping calls raise nothing here.
            for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; ) {
                view.onDraw(frame);
            }
        } finally {
            tracking.set(false);
            tracker.join();
        }
    }

    @Test
    public void maskViewClearsACentredHoleInItsMask() {
        MaskView view = new MaskView(activity);
        view.layout(0, 0, 200, 100);
        view.setMaskColor(Color.BLUE);
        // With the view 200 x 100 and both ratios 0.5, the hole is 100 x 50 and centred: left (200
        // - 100) / 2 = 50, top (100 - 50) / 2 = 25, right 50 + 100 = 150.
        view.setInnerRectWidthRatio(0.5f);
        view.setInnerRectHeightRatio(0.5f);
        view.setInnerRectStrokeWidth(4);
        view.setInnerRectColor(Color.RED);
        assertEquals(50, view.getInnerRectLeft());
        assertEquals(25, view.getInnerRectTop());
        assertEquals(150, view.getInnerRectRight());
        // A fresh bitmap with no white fill, so the cleared hole reads as TRANSPARENT rather than
        // as a background colour.
        Bitmap drawn = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(drawn));
        assertEquals(Color.BLUE, drawn.getPixel(10, 10));
        assertEquals(Color.TRANSPARENT, drawn.getPixel(100, 50));
        // Column 49 is just outside the hole's left edge at 50 and is expected to fall inside the
        // 4-px red border.
        assertEquals(Color.RED, drawn.getPixel(49, 50));
    }

    private static Bitmap draw(View view) {
        // The bitmap is filled white first, so any pixel the view leaves untouched reads as
        // Color.WHITE in the assertions.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        view.draw(canvas);
        return bitmap;
    }

    private static void touch(View view, int action, float y) {
        long now = SystemClock.uptimeMillis();
        // A single-pointer event at x 20, the middle of the 40-px-wide view, with down time and
        // event time both now. It is recycled once dispatched because nothing keeps it.
        MotionEvent event = MotionEvent.obtain(now, now, action, 20, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
