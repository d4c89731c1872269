/*
 * Drives the content browse screen through Robolectric. setUp gives a StandInSpeaker a tree of
 * rows, and open starts MainActivity, taps the speaker's overview row and builds
 * ContentBrowseActivity from the intent that tap started. The helpers list, row, name, icon, tap,
 * drag and send all reach the list through list(), which calls Host.idle first so each read sees
 * the redrawn rows. Tests share the speaker, its track and shuffle rows, both activity controllers
 * and an optional local HttpServer, and tearDown stops and destroys all of them. Every test must
 * call open, because the helpers read browse and tearDown destroys both controllers.
 */
package com.valnovia.gracedigitalsdk.ui.contentbrowsing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.DragEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.valnovia.gracedigitalsdk.Host;
import com.valnovia.gracedigitalsdk.MainActivity;
import com.valnovia.gracedigitalsdk.R;
import com.valnovia.gracedigitalsdk.helper.DeviceContainer;
import com.valnovia.gracedigitalsdk.ui.contentbrowsing.contextmenubrowsing.ContextMenuActivity;
import com.valnovia.remotebrowser.EditType;
import com.valnovia.remotebrowser.EnumValue;
import com.valnovia.remotebrowser.ItemIcon;
import com.valnovia.remotebrowser.PlayState;
import com.valnovia.remotebrowser.RowEntry;
import com.valnovia.standin.StandInSpeaker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.function.BooleanSupplier;

/** A speaker opened from the overview, as the content screen shows and browses it, its rows' context menu and reordering by drag in a scrolled list. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h1200dp")
public class ContentBrowseTest {
    private StandInSpeaker speaker;
    /**
     * These two rows are kept as fields so a test can set the track's album art before opening and
     * can read shuffle's edit data after tapping its checkbox.
     */
    private RowEntry track, shuffle;
    private ActivityController<MainActivity> main;
    private ActivityController<ContentBrowseActivity> content;
    private ContentBrowseActivity browse;
    /**
     * Only the album-art test creates the server, so tearDown stops it only when it is set.
     */
    private HttpServer http;
    /**
     * The intent is kept so the browse result can be handed back to MainActivity through
     * receiveResult, which matches it to the request it started.
     */
    private Intent started;

    @Before
    public void setUp() {
        // Devices left in the container by an earlier test would otherwise appear as extra rows in
        // the overview.
        DeviceContainer.instance().clearAll();
        Host.wifi(true);
        speaker = new StandInSpeaker("Kitchen", "uuid-kitchen", false);
        // The top level gets eight rows in this order: Sources (a header), Spotify, Song, Library,
        // Name, Shuffle, Mode and Locked. The tests address them by index 0 to 7, and rows added
        // under a parent are not counted.
        speaker.addRow(null, "Sources").set_header(true);
        RowEntry spotify = speaker.addRow(null, "Spotify");
        spotify.set_itemIcon(ItemIcon.eItemIconSpotify);
        speaker.addRow(spotify, "Playlists");
        RowEntry song = speaker.addRow(null, "Song");
        song.set_playable(true);
        song.set_itemIcon(ItemIcon.eItemIconAudio);
        song.get_mediaData().set_artist("Singer");
        RowEntry library = speaker.addRow(null, "Library");
        // Opened, Library lists Track at index 0 and Empty at index 1.
        track = speaker.addRow(library, "Track");
        track.set_playable(true);
        track.get_mediaData().set_artist("Band");
        // Empty is browsable but has no children, so opening it yields an empty list and shows the
        // empty view.
        speaker.addRow(library, "Empty").set_browsable(true);
        RowEntry name = speaker.addRow(null, "Name");
        name.set_editType(EditType.eEditTypeString);
        name.set_editData("Kitchen");
        shuffle = speaker.addRow(null, "Shuffle");
        shuffle.set_editType(EditType.eEditTypeCheckBox);
        // "1" draws the box checked, and one tap must turn the edit data to "0".
        shuffle.set_editData("1");
        RowEntry mode = speaker.addRow(null, "Mode");
        mode.set_editType(EditType.eEditTypeRadioBox);
        mode.get_editEnum().get_values().add(value("a", "Alpha"));
        mode.get_editEnum().get_values().add(value("b", "Beta"));
        // The row shows the selected entry's title ("Beta"), not its value "b".
        mode.get_editEnum().set_selected("b");
        RowEntry locked = speaker.addRow(null, "Locked");
        locked.set_playable(true);
        // A disabled row is drawn at alpha 0.45, while an enabled row stays at 1.
        locked.set_disabled(true);
    }

    @After
    public void tearDown() {
        if (http != null)
            http.stop(0);
        StandInSpeaker.stopAll();
        // Content is torn down before main, the reverse of the order open built them.
        content.pause().stop().destroy();
        main.pause().stop().destroy();
        DeviceContainer.instance().clearAll();
        Host.idle();
    }

    private static EnumValue value(String value, String title) {
        EnumValue v = new EnumValue();
        v.set_value(value);
        v.set_title(title);
        return v;
    }

    /** Waits up to 15 s for the app's background work (connecting, loading album art). */
    private static void until(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each 25 ms sleep, so a condition that is already true
        // returns at once. The final assertTrue turns a timeout into a test failure instead of a
        // silent return.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end && !condition.getAsBoolean(); ) {
            Thread.sleep(25);
            Host.idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private ListView overview() {
        return ((ListFragment) main.get().getFragmentManager().findFragmentById(R.id.deviceoverview_fragment)).getListView();
    }

    /** Starts the app, taps the speaker's row and builds the content screen it starts. */
    private void open() throws InterruptedException {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        Host.announce(speaker);
        // One child means the announced speaker has reached the overview, and only then can its
        // row be tapped.
        until(() -> overview().getChildCount() == 1);
        overview().performItemClick(overview().getChildAt(0), 0, 0);
        ShadowActivity shadow = shadowOf(main.get());
        // The tap starts the content screen for a result. The test polls with peek and then takes
        // the intent with get, so it is consumed exactly once.
        until(() -> shadow.peekNextStartedActivityForResult() != null);
        started = shadow.getNextStartedActivityForResult().intent;
        assertEquals("Kitchen", started.getStringExtra("title"));
        // Robolectric does not run the started activity itself, so it is built from the captured
        // intent to receive the same extras.
        content = Robolectric.buildActivity(ContentBrowseActivity.class, started).setup();
        browse = content.get();
    }

    private ListView list() {
        Host.idle();
        return ((ContentBrowseFragment) browse.getSupportFragmentManager().findFragmentById(R.id.content_fragment)).getListView();
    }

    private View row(int i) {
        ListView list = list();
        // i is a child index counted from the first visible row, not an adapter position, so it
        // must be smaller than the number of rows laid out.
        assertTrue(list.getChildCount() > i);
        return list.getChildAt(i);
    }

    private String name(int i) {
        return ((TextView) row(i).findViewById(R.id.name_text_view)).getText().toString();
    }

    private int icon(int i) {
        // This yields the resource id the button's drawable was created from, so an icon can be
        // compared with R.drawable or R.color ids.
        return shadowOf(((ImageButton) row(i).findViewById(R.id.folder_button)).getDrawable()).getCreatedFromResId();
    }

    private void tap(int i) {
        // i is passed as both position and id, which matches the adapter position only while the
        // list is not scrolled.
        list().performItemClick(row(i), i, i);
        Host.idle();
    }

    @Test
    public void openingSpeakerShowsItsTopRowsAsTheAdapterDrawsThem() throws InterruptedException {
        open();
        assertEquals("Kitchen", browse.getTitle());
        // getCount counts adapter rows, eight top rows, independent of how many are laid out.
        assertEquals(8, list().getCount());
        assertEquals("Sources", name(0));
        // A header row hides its icon button entirely.
        assertEquals(View.GONE, row(0).findViewById(R.id.folder_button).getVisibility());
        assertEquals("Spotify", name(1));
        assertEquals(R.drawable.ic_browse_spotify, icon(1));
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.browse_arrow).getVisibility());
        assertEquals("Singer", ((TextView) row(2).findViewById(R.id.artist_text_view)).getText().toString());
        // A playable row gets the play icon even though ItemIcon was set to audio.
        assertEquals(R.drawable.ic_av_play, icon(2));
        // Library has no icon set and is drawn with the folder icon; it also has no artist, so
        // that text is hidden.
        assertEquals(R.drawable.ic_browse_folder, icon(3));
        assertEquals(View.GONE, row(3).findViewById(R.id.artist_text_view).getVisibility());
        // A string edit row shows its current edit data as the value text.
        TextView value = row(4).findViewById(R.id.item_value_text);
        assertEquals(View.VISIBLE, value.getVisibility());
        assertEquals("Kitchen", value.getText().toString());
        CheckBox check = row(5).findViewById(R.id.browse_checkbox);
        assertEquals(View.VISIBLE, check.getVisibility());
        assertTrue(check.isChecked());
        assertEquals("Beta", ((TextView) row(6).findViewById(R.id.item_value_text)).getText().toString());
        assertEquals(0.45f, row(7).getAlpha(), 0.001f);
        assertEquals(1f, row(2).getAlpha(), 0.001f);
    }

    @Test
    public void browsingOpensFoldersGoesBackPlaysAndReturnsToThePlayingOverview() throws Exception {
        // A 3 by 2 image makes the decoded bitmap's size prove the art came from this server.
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(3, 2, java.awt.image.BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", png);
        // Port 0 lets the system pick a free port, which is read back to build the art URI.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/art.png", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        http.start();
        track.get_mediaData().set_albumArtUri("http://127.0.0.1:" + http.getAddress().getPort() + "/art.png");
        open();

        tap(3);
        assertEquals(2, list().getCount());
        assertEquals("Track", name(0));
        // Art loads in the background, so the test waits until the placeholder is replaced by a
        // BitmapDrawable.
        until(() -> ((ImageButton) row(0).findViewById(R.id.folder_button)).getDrawable() instanceof BitmapDrawable);
        Bitmap art = ((BitmapDrawable) ((ImageButton) row(0).findViewById(R.id.folder_button)).getDrawable()).getBitmap();
        assertEquals(3, art.getWidth());
        assertEquals(2, art.getHeight());
        tap(1);
        assertEquals(0, list().getCount());
        assertEquals(View.VISIBLE, browse.findViewById(R.id.empty).getVisibility());
        // Back from the empty folder returns to Library and hides the empty view again.
        browse.onBackPressed();
        assertEquals("Track", name(0));
        assertEquals(View.GONE, browse.findViewById(R.id.empty).getVisibility());
        // Tapping a playable row starts it on the speaker instead of opening a level.
        tap(0);
        assertEquals("Track", speaker.getPlayingName());
        // Back from Library returns to the top level without finishing the activity.
        browse.onBackPressed();
        assertEquals("Sources", name(0));
        assertFalse(browse.isFinishing());

        // Tapping the checkbox row toggles it both on screen and in the speaker's edit data.
        tap(5);
        assertFalse(((CheckBox) row(5).findViewById(R.id.browse_checkbox)).isChecked());
        assertEquals("0", shuffle.get_editData());

        // Back at the top level finishes the screen with RESULT_OK.
        browse.onBackPressed();
        assertTrue(browse.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(browse).getResultCode());
        shadowOf(main.get()).receiveResult(started, Activity.RESULT_OK, null);
        // After the result, the overview row shows the playing track as "artist - name", here
        // "Band - Track".
        until(() -> overview().getChildAt(0).findViewById(R.id.metadata_scrolltext).getVisibility() == View.VISIBLE);
        assertEquals("Band - Track", ((TextView) overview().getChildAt(0).findViewById(R.id.metadata_scrolltext)).getText().toString());
    }

    @Test
    public void rowMenuButtonShowsTheSpeakersMenuWhoseTappedEntryItCarriesOut() throws InterruptedException {
        speaker.addContextMenuItem(track, "Play next");
        RowEntry remove = speaker.addContextMenuItem(track, "Remove");
        // This makes Robolectric check that each started activity is declared in the manifest.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        open();
        tap(3);
        // Empty has no menu items, so its row hides the menu button, while Track shows the button
        // and no browse arrow.
        assertEquals(View.GONE, row(1).findViewById(R.id.context_menu_button).getVisibility());
        assertEquals(View.GONE, row(0).findViewById(R.id.browse_arrow).getVisibility());
        View button = row(0).findViewById(R.id.context_menu_button);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        Host.idle();
        // The button starts ContextMenuActivity, whose title is the row's name. It is built by
        // hand from the captured intent.
        Intent intent = shadowOf(browse).getNextStartedActivity();
        assertEquals(ContextMenuActivity.class.getName(), intent.getComponent().getClassName());
        ContextMenuActivity menu = Robolectric.buildActivity(ContextMenuActivity.class, intent).setup().get();
        assertEquals("Track", menu.getTitle());
        ListView entries = menu.getListView();
        Host.idle();
        assertEquals(2, entries.getChildCount());
        assertEquals("Remove", ((TextView) entries.getChildAt(1).findViewById(R.id.name_text_view)).getText().toString());
        // Tapping the second entry sends that exact row to the speaker as the chosen item and
        // closes the menu.
        entries.performItemClick(entries.getChildAt(1), 1, 1);
        assertSame(remove, speaker.getChosenContextMenuItem());
        assertTrue(menu.isFinishing());
    }

    /** Long-presses visible row from; the system then sends the window the drag that starts there, moves over each next row onto row to, drops there and ends. */
    private void drag(int from, int to) {
        ListView list = list();
        // The adapter position is the child index plus the first visible position, so a scrolled
        // list still long-presses the right item.
        int position = list.getFirstVisiblePosition() + from;
        list.getOnItemLongClickListener().onItemLongClick(list, row(from), position, position);
        send(DragEvent.ACTION_DRAG_STARTED, from);
        for (int over = from + 1; over <= to; over++)
            send(DragEvent.ACTION_DRAG_LOCATION, over);
        send(DragEvent.ACTION_DROP, to);
        send(DragEvent.ACTION_DRAG_ENDED, to);
        Host.idle();
    }

    private void send(int action, int at) {
        View target = row(at);
        int[] where = new int[2];
        target.getLocationInWindow(where);
        // The point lies one pixel inside the row's left edge at its vertical middle, in window
        // coordinates.
        DragEvent event = DragEventBuilder.newBuilder().setAction(action).setX(where[0] + 1).setY(where[1] + target.getHeight() / 2f).build();
        // Dispatching through the window's ViewRootImpl by reflection routes the event through the
        // whole view tree, as a system drag would.
        ReflectionHelpers.callInstanceMethod(list().getViewRootImpl(), "dispatchDragEvent", ReflectionHelpers.ClassParameter.from(DragEvent.class, event));
    }

    @Test
    public void rowOfAScrolledListDraggedOverTheNextOntoTheOneAfterMovesThereOnTheSpeaker() throws InterruptedException {
        // Queue becomes the ninth top row, index 8, and holds Q1 to Q30.
        RowEntry queue = speaker.addRow(null, "Queue");
        for (int i = 1; i <= 30; i++)
            speaker.addRow(queue, "Q" + i).set_playable(true);
        open();
        tap(8);
        assertEquals(30, list().getCount());
        // a finger puts the window in touch mode, where the list keeps no selection to scroll back to;
        // it scrolls a row at a time, so rows that leave the top are drawn again below
        ReflectionHelpers.callInstanceMethod(list().getViewRootImpl(), "ensureTouchModeLocally", ReflectionHelpers.ClassParameter.from(boolean.class, true));
        // One step is the distance between two row tops, so twelve scrolls bring Q13 to the top.
        int step = row(1).getTop() - row(0).getTop();
        for (int i = 0; i < 12; i++)
            list().scrollListBy(step);
        assertEquals("Q13", name(0));
        // Visible row 2 is Q15 (adapter position 14), and it is dropped onto row 4, which is Q17
        // (position 16).
        drag(2, 4);
        // the folder opened again shows the speaker's order: entry 15 moved to position 17
        browse.onBackPressed();
        tap(8);
        ListView list = list();
        assertEquals(30, list.getCount());
        for (int i = 0; i < 30; i++) {
            // Q15 moves from position 14 to position 16, so Q16 and Q17 shift up to 14 and 15 and
            // every other row keeps i + 1.
            int q = i == 14 ? 16 : i == 15 ? 17 : i == 16 ? 15 : i + 1;
            assertEquals("Q" + q, ((RowEntry) list.getItemAtPosition(i)).get_name());
        }
    }

    /** The checkbox row is drawn without a drag listener; its drag, let go outside the rows, leaves every row shown. */
    @Test
    public void checkboxRowDraggedOverTheNextAndLetGoOutsideTheRowsLeavesEveryRowShown() throws InterruptedException {
        open();
        ListView list = list();
        // The list is not scrolled, so child 5 is adapter position 5, the Shuffle row.
        list.getOnItemLongClickListener().onItemLongClick(list, row(5), 5, 5);
        send(DragEvent.ACTION_DRAG_STARTED, 5);
        send(DragEvent.ACTION_DRAG_LOCATION, 6);
        // The drag ends without a drop event, as when it is let go outside the rows.
        send(DragEvent.ACTION_DRAG_ENDED, 6);
        for (int i = 0; i < list().getChildCount(); i++)
            assertEquals(View.VISIBLE, row(i).getVisibility());
    }

    @Test
    public void albumArtThatCannotBeLoadedLeavesThePlaceholder() throws InterruptedException {
        // The art URI points at port 1 on the loopback address, which the test expects to fail to
        // load.
        track.get_mediaData().set_albumArtUri("http://127.0.0.1:1/art.png");
        open();
        tap(3);
        // The failure is noticed through a log entry under the ContentBrowseActivity tag, since no
        // drawable changes.
        until(() -> !ShadowLog.getLogsForTag("ContentBrowseActivity").isEmpty());
        // The transparent placeholder stays, while the icon button and artist text are still
        // shown.
        assertEquals(R.color.transparent, icon(0));
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.folder_button).getVisibility());
        assertEquals("Band", ((TextView) row(0).findViewById(R.id.artist_text_view)).getText().toString());
    }
}
