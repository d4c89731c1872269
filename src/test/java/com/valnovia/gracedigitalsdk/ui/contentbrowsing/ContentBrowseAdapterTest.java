package com.valnovia.gracedigitalsdk.ui.contentbrowsing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.DragEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valnovia.gracedigitalsdk.Host;
import com.valnovia.gracedigitalsdk.R;
import com.valnovia.gracedigitalsdk.data.BrowseRowEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** Issue 5, job 3: ContentBrowseAdapter for a caller that hands in the menu and playlist callbacks. */
@RunWith(RobolectricTestRunner.class)
public class ContentBrowseAdapterTest {
    private final List<Integer> menuClicks = new ArrayList<>();
    private final List<int[]> moves = new ArrayList<>();

    /** A drag event as the system hands it to the rows. */
    private static DragEvent drag(int action, Object localState) {
        DragEvent event = ReflectionHelpers.callStaticMethod(DragEvent.class, "obtain");
        ReflectionHelpers.setField(event, "mAction", action);
        ReflectionHelpers.setField(event, "mLocalState", localState);
        return event;
    }

    private static String drawn(ListView list) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++)
            names.append(((TextView) list.getChildAt(i).findViewById(R.id.name_text_view)).getText());
        return names.toString();
    }

    @Test
    public void callerGetsTheMenuRowAndTheOneBasedMoveOfADrag() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        List<BrowseRowEntry> rows = new ArrayList<>();
        for (String name : new String[] {"A", "B", "C", "D"}) {
            BrowseRowEntry row = new BrowseRowEntry();
            row.set_name(name);
            row.set_playable(true);
            rows.add(row);
        }
        rows.get(1).set_contextMenu(true);
        ContentBrowseAdapter adapter = new ContentBrowseAdapter(activity, R.layout.stream_list_view, rows,
                position -> menuClicks.add(position),
                (entryIds, toPosition) -> moves.add(new int[] {entryIds.length, entryIds[0], toPosition}));
        ListView list = new ListView(activity);
        list.setAdapter(adapter);
        activity.setContentView(list);
        Host.idle();
        assertEquals("ABCD", drawn(list));

        View menu = list.getChildAt(1).findViewById(R.id.context_menu_button);
        assertEquals(View.VISIBLE, menu.getVisibility());
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.browse_arrow).getVisibility());
        assertEquals(View.GONE, list.getChildAt(2).findViewById(R.id.context_menu_button).getVisibility());
        menu.performClick();
        assertEquals(List.of(1), menuClicks);

        View a = list.getChildAt(0), c = list.getChildAt(2);
        adapter.startDrag(a, 0, a);
        View.OnDragListener listener = ReflectionHelpers.getField(ReflectionHelpers.getField(a, "mListenerInfo"), "mOnDragListener");
        for (int i = 0; i < list.getChildCount(); i++)
            assertTrue(listener.onDrag(list.getChildAt(i), drag(DragEvent.ACTION_DRAG_STARTED, rows.get(0))));
        assertEquals(View.INVISIBLE, a.getVisibility());
        // entering the row the dragged entry is on moves nothing
        assertFalse(listener.onDrag(a, drag(DragEvent.ACTION_DRAG_ENTERED, null)));
        assertTrue(listener.onDrag(c, drag(DragEvent.ACTION_DRAG_ENTERED, null)));
        assertEquals(View.VISIBLE, a.getVisibility());
        assertEquals(View.INVISIBLE, c.getVisibility());
        assertTrue(moves.isEmpty());
        assertTrue(listener.onDrag(c, drag(DragEvent.ACTION_DROP, null)));
        assertEquals(1, moves.size());
        assertArrayEquals(new int[] {1, 1, 3}, moves.get(0));
        assertTrue(listener.onDrag(c, drag(DragEvent.ACTION_DRAG_ENDED, null)));
        Host.idle();
        assertEquals("CBAD", drawn(list));

        // a recycled row view drags the entry it is bound to now
        View recycled = adapter.getView(3, list.getChildAt(0), list);
        assertTrue(listener.onDrag(recycled, drag(DragEvent.ACTION_DRAG_STARTED, rows.get(3))));
        assertEquals(View.INVISIBLE, recycled.getVisibility());
    }
}
