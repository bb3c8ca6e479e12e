/*
 * Starts WhiteboardActivity with the OFFLINE extra and checks, through its views alone, three
 * things: a finger stroke marks the canvas bitmap, and the add-text and add-note menu items put a
 * TEXT and a MARKER element into the element container. Native graphics mode makes bitmap pixels
 * reflect real drawing, which the stroke check reads. The activity is rebuilt and settled before
 * each test, then driven with the touch, settle and find helpers.
 */
package com.norronix.workspace.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.norronix.workspace.R;
import com.norronix.workspace.ui.factory.elements.ElementLayout;
import com.norronix.workspace.ui.factory.elements.ElementType;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * My notes: the whiteboard started with OFFLINE, with no server at all.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WhiteboardOfflineTest {

    private WhiteboardActivity activity;

    @Before
    public void startOffline() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WhiteboardActivity.class)
                .putExtra(WhiteboardActivity.OFFLINE, true);
        activity = Robolectric.buildActivity(WhiteboardActivity.class, intent).setup().get();
        // Settling here lets the first render and loads finish before a test reads the canvas or
        // opens a menu.
        settle();
    }

    @Test
    public void fingerStrokeIsDrawnAndKept() {
        ImageView canvas = activity.findViewById(R.id.canvasWorkspace);
        Bitmap bitmap = ((BitmapDrawable) canvas.getDrawable()).getBitmap();
        // A pixel value of 0 is fully transparent, so nothing is drawn at (90, 60) yet.
        assertEquals(0, bitmap.getPixel(90, 60));

        View board = activity.findViewById(R.id.containerWorkspace);
        touch(board, MotionEvent.ACTION_DOWN, 40, 40);
        touch(board, MotionEvent.ACTION_MOVE, 90, 60);
        touch(board, MotionEvent.ACTION_MOVE, 140, 90);
        touch(board, MotionEvent.ACTION_UP, 140, 90);
        settle();

        bitmap = ((BitmapDrawable) canvas.getDrawable()).getBitmap();
        // (115, 75) is the midpoint of the move from (90, 60) to (140, 90), so the check passes
        // whether the stroke marks the sampled point or the line between them.
        assertTrue(bitmap.getPixel(90, 60) != 0 || bitmap.getPixel(115, 75) != 0);
    }

    @Test
    public void textIsAdded() {
        shadowOf(activity).clickMenuItem(R.id.menu_whiteboard_add_text);
        EditText editor = find(activity.findViewById(R.id.containerWorkspaceElements), EditText.class);
        editor.setText("Hello notes");
        // Done ends editing as the keyboard's Done key would; the element is then searched for
        // afresh.
        editor.onEditorAction(EditorInfo.IME_ACTION_DONE);
        settle();

        // find returns the first ElementLayout in depth-first order.
        ElementLayout element = find(activity.findViewById(R.id.containerWorkspaceElements), ElementLayout.class);
        assertEquals(ElementType.TEXT, element.getElementType());
        assertEquals("Hello notes", ((TextView) element.getContentView()).getText().toString());
    }

    @Test
    public void noteIsAdded() {
        shadowOf(activity).clickMenuItem(R.id.menu_whiteboard_add_note);
        settle();

        ElementLayout element = find(activity.findViewById(R.id.containerWorkspaceElements), ElementLayout.class);
        assertEquals(ElementType.MARKER, element.getElementType());
    }

    private void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, with metaState 0; the 100 ms idle after each
        // event advances Robolectric's clock, so successive events carry later times.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Runs the main looper, and gives Glide's threads time, until renders and loads are done. */
    private void settle() {
        // Twelve rounds of 500 ms give six seconds of main-looper time; the 20 ms real sleeps, 240
        // ms in all, let background threads post their results back.
        for (int i = 0; i < 12; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Checks the root before its children, depth first, and returns null when no view of the type
     * is found.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
