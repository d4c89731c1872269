/*
 * Drives the launcher's speaker list under Robolectric against speakers announced on the simulated
 * network, checking drag-and-drop grouping, drop refusals, and what a tap does: it may wake and
 * open a speaker, report it unreachable, drop it once dead, cancel loading, or retry a failed
 * connect. Each test builds the activity through start(), which also announces the speakers, and
 * then acts on the rows the list has laid out. After every simulated user or system event it calls
 * Host.idle(), so work posted to the main looper runs before anything is asserted. The
 * DeviceContainer singleton outlives each activity, so setUp empties it and tearDown destroys the
 * activity and stops every speaker.
 */
package com.valnovia.gracedigitalsdk.ui.devicebrowsing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.nsd.NsdManager;
import android.view.DragEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valnovia.gracedigitalsdk.Host;
import com.valnovia.gracedigitalsdk.MainActivity;
import com.valnovia.gracedigitalsdk.R;
import com.valnovia.gracedigitalsdk.discovery.Discovery;
import com.valnovia.gracedigitalsdk.helper.DeviceContainer;
import com.valnovia.gracedigitalsdk.helper.DeviceManager;
import com.valnovia.gracedigitalsdk.ui.contentbrowsing.ContentBrowseActivity;
import com.valnovia.remotebrowser.StandbyState;
import com.valnovia.standin.StandInSpeaker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Grouping speakers by drag and drop and opening a speaker, from the launcher. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class DragAndOpenSpeakerTest {
    /**
     * Null until start() runs, so tearDown checks it before destroying.
     */
    private ActivityController<MainActivity> app;

    @Before
    public void setUp() {
        // The container is process-wide, so its observer and devices are dropped here; otherwise a
        // list or speakers from an earlier test would still be attached.
        DeviceContainer.instance().setObserver(null);
        DeviceContainer.instance().clearAll();
        Host.wifi(true);
    }

    @After
    public void tearDown() {
        // A test can fail before start() is ever called, which leaves app null.
        if (app != null)
            app.pause().stop().destroy();
        StandInSpeaker.stopAll();
    }

    private ListView start(StandInSpeaker... speakers) throws InterruptedException {
        // The speakers are announced only after the activity is set up and resumed, so they reach
        // a running list rather than one that does not exist yet.
        app = Robolectric.buildActivity(MainActivity.class).setup();
        Host.announce(speakers);
        // Rows are looked up by child index, which matches the adapter position only while every
        // row is on screen; the h1000dp qualifier on the class gives a screen tall enough for
        // that.
        return app.get().findViewById(android.R.id.list);
    }

    private String text(int id) {
        return app.get().getString(id);
    }

    /**
     * Polls up to 200 times at 50 ms, about 10 s, idling the main looper between checks so posted
     * callbacks can change the state; the final assert fails the test if the condition never held.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            Host.idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Vertical centre of the row in list coordinates: a row with top 100 and height 60 gives 130.
     */
    private static float rowY(ListView list, int position) {
        View row = list.getChildAt(position);
        return row.getTop() + row.getHeight() / 2f;
    }

    /** Long-presses a row; if that starts a drag, the system's drag events follow: started there, moved to dropY, dropped, ended. */
    private static boolean drag(ListView list, int position, float dropY) {
        // The row is captured before the long-press, because the same view is checked afterwards
        // for visibility.
        View row = list.getChildAt(position);
        float startY = rowY(list, position);
        // Calls the long-click listener directly instead of simulating a touch, so only the list's
        // own drag start logic runs.
        list.getOnItemLongClickListener().onItemLongClick(list, row, position, position);
        Host.idle();
        // A row that stays visible is taken to mean no drag began; the helper then returns false
        // and sends no drag events.
        if (row.getVisibility() == View.VISIBLE)
            return false;
        // The dragged item is carried as the events' local state, so the list can tell which row
        // is being dropped.
        Object dragged = list.getItemAtPosition(position);
        // Only ACTION_DRAG_STARTED uses the row's own centre; the location, drop and end events
        // all use dropY, at the list's horizontal middle.
        int[] actions = {DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DRAG_LOCATION, DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED};
        for (int action : actions)
            list.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).setLocalState(dragged)
                    .setX(list.getWidth() / 2f).setY(action == DragEvent.ACTION_DRAG_STARTED ? startY : dropY).build());
        // Runs whatever the drop posted, such as regrouping and the adapter refresh, before the
        // caller asserts.
        Host.idle();
        return true;
    }

    private static void assertRow(ListView list, int position, String name, boolean receiver) {
        View row = list.getChildAt(position);
        assertEquals(name, ((TextView) row.findViewById(R.id.device_name_friendly_text_view)).getText().toString());
        // Checks that the adapter's view type and the inflated row class agree: receiver rows must
        // be FrameLayouts, and every other row must not be.
        assertEquals(receiver, ((DeviceOverviewAdapter) list.getAdapter()).getItemViewType(position) == DeviceOverviewAdapter.TYPE_RECEIVER);
        assertEquals(receiver, row instanceof FrameLayout); // row_device_receiver
    }

    private static void tap(ListView list, int position) {
        // Position is passed as the id as well, matching how drag() calls the long-click listener.
        list.performItemClick(list.getChildAt(position), position, position);
        Host.idle();
    }

    /**
     * Returns the first NSD discovery listener registered for the app's service type; tests
     * compare it by identity to tell whether discovery was restarted.
     */
    private static NsdManager.DiscoveryListener discovery() {
        NsdManager nsd = (NsdManager) Host.context().getSystemService(Context.NSD_SERVICE);
        List<NsdManager.DiscoveryListener> listeners = shadowOf(nsd).getDiscoveryListeners(Discovery.SERVICE_TYPE);
        return listeners == null || listeners.isEmpty() ? null : listeners.get(0); // null: none registered yet
    }

    /**
     * Alpha and Bravo are created with true and Charlie with false; the drags below show that only
     * the first two may be grouped.
     */
    @Test
    public void droppedSpeakerJoinsGroupAcrossRestartsAndLeavesOnEmptySpace() throws Exception {
        StandInSpeaker alpha = new StandInSpeaker("Alpha", "u-alpha", true);
        StandInSpeaker bravo = new StandInSpeaker("Bravo", "u-bravo", true);
        ListView list = start(alpha, bravo, new StandInSpeaker("Charlie", "u-charlie", false));

        // Charlie's long-press is refused before any drag starts, so drag() returns false and the
        // list shows the no-multiroom toast.
        assertFalse(drag(list, 2, rowY(list, 0)));
        assertEquals(text(R.string.info_nomultiroomsupport), ShadowToast.getTextOfLatestToast());

        // Dropping Bravo on Alpha's row makes Bravo a receiver row under Alpha, and its
        // DeviceManager takes Alpha's as parent.
        assertTrue(drag(list, 1, rowY(list, 0)));
        assertRow(list, 0, "Alpha", false);
        assertRow(list, 1, "Bravo", true);
        assertSame(DeviceContainer.instance().get("u-alpha"), DeviceContainer.instance().get("u-bravo").getParent());

        // Simulates a restart: the activity is destroyed and the container emptied, so the
        // grouping seen after start() can only come from the same two speakers announcing it
        // again.
        app.pause().stop().destroy();
        DeviceContainer.instance().clearAll();
        list = start(alpha, bravo);
        assertRow(list, 1, "Bravo", true);

        // The bottom pixel of the list lies below every row; a drop there takes Bravo out of the
        // group.
        assertTrue(drag(list, 1, list.getHeight() - 1));
        assertRow(list, 1, "Bravo", false);
        assertFalse(DeviceContainer.instance().get("u-bravo").hasParent());
    }

    /**
     * Rows are Able (created with false), Alpha, Bravo and Charlie, at positions 0 to 3.
     */
    @Test
    public void dropRulesForNonMultiroomTargetReceiverRowAndShortMove() throws Exception {
        ListView list = start(new StandInSpeaker("Able", "u-able", false), new StandInSpeaker("Alpha", "u-alpha", true),
                new StandInSpeaker("Bravo", "u-bravo", true), new StandInSpeaker("Charlie", "u-charlie", true));
        DeviceManager alpha = DeviceContainer.instance().get("u-alpha");

        // Alpha's drag does start, but Able, the target, cannot group; the drop gives the toast
        // and Alpha stays without a parent.
        assertTrue(drag(list, 1, rowY(list, 0)));
        assertEquals(text(R.string.info_nomultiroomsupport), ShadowToast.getTextOfLatestToast());
        assertFalse(alpha.hasParent());

        // Bravo is first dropped on Alpha; this result is not asserted and serves only as setup
        // for the next drop.
        drag(list, 2, rowY(list, 1));
        // Charlie dropped on Bravo's row ends up with Alpha as parent, so a drop on a grouped row
        // joins that row's leader.
        assertTrue(drag(list, 3, rowY(list, 2)));
        assertRow(list, 3, "Charlie", true);
        assertSame(alpha, DeviceContainer.instance().get("u-charlie").getParent());

        View charlie = list.getChildAt(3);
        // A drop only 5 px below Charlie's own row is a short move, and Charlie stays grouped.
        assertTrue(drag(list, 3, charlie.getBottom() + 5));
        assertRow(list, 3, "Charlie", true);
        // dropped on its own leader, then let go outside the list where it started, with no drop
        assertTrue(drag(list, 3, rowY(list, 0)));
        // Unlike drag(), this sends only the started and ended events with no drop in between, so
        // nothing may change.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(3), 3, 3);
        for (int action : new int[] {DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DRAG_ENDED})
            list.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).setLocalState(list.getItemAtPosition(3)).setY(rowY(list, 3)).build());
        Host.idle();
        assertRow(list, 3, "Charlie", true);

        // Tapping a receiver row must not open the connecting dialog.
        tap(list, 3);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void tapWakesSpeakerInStandbyAndOpensItsContent() throws Exception {
        // Echo starts in network standby; the tap below must bring it back online.
        StandInSpeaker echo = new StandInSpeaker("Echo", "u-echo", false);
        echo.setStandbyState(StandbyState.eStandbyStateNetworkStandby);
        ListView list = start(echo);
        DeviceManager device = DeviceContainer.instance().get("u-echo");
        // Waits until the app's copy of the device has learned the standby state, so the tap meets
        // a sleeping speaker.
        await(() -> device.getStandbyState() == StandbyState.eStandbyStateNetworkStandby);

        tap(list, 0);
        // The content screen is started for a result, possibly from another thread, hence the
        // polling.
        await(() -> shadowOf(app.get()).peekNextStartedActivityForResult() != null);
        Intent intent = shadowOf(app.get()).getNextStartedActivityForResult().intent;
        assertEquals(ContentBrowseActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Echo", intent.getStringExtra("title"));
        assertEquals(StandbyState.eStandbyStateOnline, echo.getStandbyState());
        // The tapped device also becomes the container's current device.
        assertSame(device, DeviceContainer.instance().getCurrentDevice());
    }

    @Test
    public void unansweringSpeakerGivesToastAndRefreshAndWhenDeadIsRemoved() throws Exception {
        StandInSpeaker fox = new StandInSpeaker("Foxtrot", "u-fox", true);
        ListView list = start(fox);
        Thread.sleep(2500); // past the first periodic refresh, 2 s after start; the next comes 30 s later
        Host.idle();
        // The listener running before the failure is kept, so the await below can see that a new
        // one replaced it.
        NsdManager.DiscoveryListener before = discovery();

        fox.stop();
        tap(list, 0);
        // A tap on the stopped speaker must toast, and must also restart discovery with a
        // different listener, while the row stays listed.
        await(() -> ShadowToast.showedToast(text(R.string.info_device_noresponse)) && discovery() != null && discovery() != before);
        assertEquals(1, list.getCount());

        // Three pings of a stopped speaker come before the next tap, which then reports it dead
        // and removes it from both the container and the list.
        for (int i = 0; i < 3; i++)
            DeviceContainer.instance().pingAll();
        tap(list, 0);
        await(() -> ShadowToast.showedToast(text(R.string.info_device_dead)));
        assertNull(DeviceContainer.instance().get("u-fox"));
        assertEquals(0, list.getCount());
    }

    @Test
    public void loadingCanceledWhileTheFirstOpenConnectsOpensNothingAndTheNextTapOpens() throws Exception {
        List<Runnable> connects = new ArrayList<>();
        // AsyncTask work is collected instead of run, so the connects stay pending until the test
        // lets them go.
        ShadowPausedAsyncTask.overrideExecutor(connects::add);
        ListView list = start(new StandInSpeaker("Hotel", "u-hotel", true));
        tap(list, 0);
        await(() -> connects.size() == 2); // discovery's and the tap's
        // The negative button of the loading dialog cancels the open while its connect is still
        // held back.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.idle();
        // The held connects run only after the cancel, and no activity may start from them.
        connects.forEach(Runnable::run);
        Host.idle();
        assertNull(shadowOf(app.get()).getNextStartedActivityForResult());

        tap(list, 0);
        await(() -> shadowOf(app.get()).peekNextStartedActivityForResult() != null);
    }

    @Test
    public void failedConnectShowsDialogWhoseRetryOpensTheSpeaker() throws Exception {
        // A one-element array lets the anonymous subclass read a flag the test flips later.
        boolean[] refusing = {true};
        StandInSpeaker golf = new StandInSpeaker("Golf", "u-golf", true) {
            @Override
            public boolean isAnswering() { // its socket answers, but it refuses the session
                return !refusing[0] && super.isAnswering();
            }
        };
        ListView list = start(golf);

        tap(list, 0);
        // Waits for the connection-failed dialog itself, not just any dialog, by matching its
        // title.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && text(R.string.title_connection_failed).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        Button retry = ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(text(R.string.action_retry), retry.getText().toString());

        // The refusal is lifted before retry is pressed, so the retried connect succeeds and opens
        // Golf's content.
        refusing[0] = false;
        retry.performClick();
        await(() -> shadowOf(app.get()).peekNextStartedActivityForResult() != null);
        assertEquals("Golf", shadowOf(app.get()).getNextStartedActivityForResult().intent.getStringExtra("title"));
        assertTrue(DeviceContainer.instance().get("u-golf").isConnected());
    }
}
