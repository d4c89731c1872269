/*
 * Checks MainActivity's speaker overview list through Robolectric. start turns Wi-Fi on, builds
 * the activity, announces the given StandInSpeakers and waits until the list holds them all and
 * each one's DeviceManager reports it is connected. Tests then change a speaker directly and read
 * the redrawn row through shown, or work a row's slider, buttons, popup menu and dialogs and then
 * read the speaker back. Groups are made with Discovery.persGroupsAddFollower. reset runs before
 * and after each test, so no activity, speaker or device carries over.
 */
package com.valnovia.gracedigitalsdk.ui.devicebrowsing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valnovia.gracedigitalsdk.Host;
import com.valnovia.gracedigitalsdk.MainActivity;
import com.valnovia.gracedigitalsdk.R;
import com.valnovia.gracedigitalsdk.data.DeviceRowEntry;
import com.valnovia.gracedigitalsdk.discovery.Discovery;
import com.valnovia.gracedigitalsdk.helper.DeviceContainer;
import com.valnovia.gracedigitalsdk.helper.DeviceManager;
import com.valnovia.gracedigitalsdk.helper.StreamControlWifiManager;
import com.valnovia.remotebrowser.RowEntry;
import com.valnovia.remotebrowser.StandbyState;
import com.valnovia.standin.StandInSpeaker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class DeviceOverviewTest {
    /**
     * The controller is null whenever no activity is running, which reset relies on.
     */
    private ActivityController<MainActivity> controller;
    private ListView list;

    /**
     * Running reset before each test clears anything a crashed earlier test left behind. Running
     * it after tears down this test's activity.
     */
    @Before
    @After
    public void reset() {
        if (controller != null)
            controller.pause().stop().destroy();
        controller = null;
        StandInSpeaker.stopAll();
        // The observer is detached before the devices are cleared.
        DeviceContainer.instance().setObserver(null);
        DeviceContainer.instance().clearAll();
    }

    private MainActivity start(StandInSpeaker... speakers) throws InterruptedException {
        Host.wifi(true);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        list = controller.get().findViewById(android.R.id.list);
        // With no speakers, start returns at once so a test can see the scanning state.
        if (speakers.length > 0) {
            Host.announce(speakers);
            // Rows must all be connected and match the announced count. A list that is still short
            // fails the count check even when its rows are connected.
            await(() -> {
                for (int i = 0; i < list.getCount(); i++)
                    if (!device(i).isConnected())
                        return false;
                return list.getCount() == speakers.length;
            });
        }
        return controller.get();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 100 rounds of 50 ms, about 5 s, with Host.idle run each round. The final
        // assertTrue reports a timeout as a failure.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            Host.idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private DeviceManager device(int position) {
        return (DeviceManager) list.getItemAtPosition(position);
    }

    /** The row the list shows at the position, after it has laid out what changed. */
    private View shown(int position) {
        // Running main-looper work due within 100 ms lets the list lay out its changes.
        // Subtracting the first visible position turns the adapter position into a child index.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static SeekBar bar(View row) {
        return row.findViewById(R.id.device_row_volume_bar);
    }

    /** Opens the row's menu and picks the item; returns the item's title. */
    private static String menu(View row, int itemId) {
        row.findViewById(R.id.context_menu_button).performClick();
        // The popup's item click listener is called directly with the chosen item, as a tap on
        // that item would be.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        String title = popup.getMenu().findItem(itemId).getTitle().toString();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        Host.idle();
        return title;
    }

    private void group(int follower, int leader) {
        // The first entry is added as a follower of the second, the leader.
        Discovery.instance().persGroupsAddFollower(device(follower).getDeviceRowEntry(), device(leader).getDeviceRowEntry());
        Host.idle();
    }

    @Test
    public void foundSpeakersAreListedWithNameAndAddressUnderAVersionFooter() throws Exception {
        MainActivity activity = start();
        TextView empty = activity.findViewById(R.id.empty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(activity.getString(R.string.device_scanning), empty.getText().toString());
        String versionName = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        assertEquals("V" + versionName, text(activity.getWindow().getDecorView(), R.id.version));

        Host.announce(new StandInSpeaker("Kitchen", "uuid-k", true), new StandInSpeaker("bedroom", "uuid-b", false));
        // The rows appear right after the announcement, with no wait.
        assertEquals(2, list.getCount());
        assertEquals(View.GONE, empty.getVisibility());
        // Rows are sorted by name ignoring case: "bedroom" comes before "Kitchen", though a
        // case-sensitive order would put "K" first.
        assertEquals("bedroom", text(shown(0), R.id.device_name_friendly_text_view));
        assertEquals("127.0.0.3", text(shown(0), R.id.device_name_text_view));
        assertEquals("Kitchen", text(shown(1), R.id.device_name_friendly_text_view));
        assertEquals("127.0.0.2", text(shown(1), R.id.device_name_text_view));
    }

    // the row's controls
    @Test
    public void rowSliderTapAndMuteButtonSetTheSpeakerAndASpeakerSystemAlsoItsFirstChild() throws Exception {
        StandInSpeaker living = new StandInSpeaker("Living", "uuid-l", true);
        StandInSpeaker patio = new StandInSpeaker("Patio", "uuid-p", true);
        StandInSpeaker zed = new StandInSpeaker("Zed", "uuid-z", false);
        zed.setMute(true); // its row is drawn last
        // With this range the bar runs from 0 to 20 and progress p stands for volume 10 + 5p. For
        // example, progress 6 means volume 40.
        living.setVolumeRange(10, 110, 5);
        start(living, patio, zed);
        // Sorted by name, index 0 is Living, 1 is Patio and 2 is Zed, so Patio becomes the first
        // child of the Living system.
        device(0).set_isSpeakerSystem(true);
        group(1, 0);

        SeekBar bar = bar(shown(0));
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(bar); // a tap: touch, one value, release
        Thread.sleep(20);
        drag.onProgressChanged(bar, 6, true);
        drag.onStopTrackingTouch(bar);
        // The leader and its first child both reach volume 40.
        await(() -> living.getVolume() == 40 && patio.getVolume() == 40);
        // a touch that moves nothing keeps the row's own level, not that of the muted row drawn last
        zed.setVolume(5);
        bar = bar(shown(0));
        // A touch that starts and stops with no progress change must leave the volume unchanged.
        shadowOf(bar).getOnSeekBarChangeListener().onStartTrackingTouch(bar);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        Thread.sleep(200);
        assertEquals(40, living.getVolume());

        View mute = shown(0).findViewById(R.id.device_row_mute_button);
        // Muting sets the speaker, selects the button and draws the bar at 0. Unmuting restores
        // progress 6, which is volume 40.
        mute.performClick();
        assertTrue(living.isMute());
        assertTrue(mute.isSelected());
        assertEquals(0, bar(shown(0)).getProgress());
        View row = shown(0);
        row.findViewById(R.id.device_row_mute_button).performClick();
        assertFalse(living.isMute());
        assertEquals(6, bar(row).getProgress());
    }

    // what the speaker reports
    @Test
    public void speakerReportsRedrawTheRow() throws Exception {
        StandInSpeaker kitchen = new StandInSpeaker("Kitchen", "uuid-k", true);
        // The same range maps volume 20 to progress 2 and volume 70 to progress 12 on a bar with
        // max 20.
        kitchen.setVolumeRange(10, 110, 5);
        kitchen.setVolume(20);
        start(kitchen);
        assertEquals(20, bar(shown(0)).getMax());
        assertEquals(2, bar(shown(0)).getProgress());
        // The shadow is clear while the speaker is on and turns half opaque at network standby.
        assertEquals(0f, shown(0).findViewById(R.id.row_device_shadow).getAlpha(), 0);
        assertEquals(View.GONE, shown(0).findViewById(R.id.metadata_scrolltext).getVisibility());

        kitchen.setVolume(70);
        assertEquals(12, bar(shown(0)).getProgress());
        kitchen.setMute(true);
        View row = shown(0);
        assertEquals(0, bar(row).getProgress());
        assertTrue(row.findViewById(R.id.device_row_mute_button).isSelected());
        kitchen.setStandbyState(StandbyState.eStandbyStateNetworkStandby);
        assertEquals(0.5f, shown(0).findViewById(R.id.row_device_shadow).getAlpha(), 0);

        RowEntry song = kitchen.addRow(null, "Song");
        song.get_mediaData().set_artist("Artist");
        kitchen.play(song);
        assertEquals(View.VISIBLE, shown(0).findViewById(R.id.metadata_scrolltext).getVisibility());
        // A track with an artist is shown as "artist - name". One without an artist, like Jingle,
        // shows only its name.
        assertEquals("Artist - Song", text(shown(0), R.id.metadata_scrolltext));
        assertEquals(View.VISIBLE, shown(0).findViewById(R.id.currently_playing).getVisibility());
        kitchen.play(kitchen.addRow(null, "Jingle"));
        assertEquals("Jingle", text(shown(0), R.id.metadata_scrolltext));
        kitchen.play(null);
        assertEquals(View.GONE, shown(0).findViewById(R.id.metadata_scrolltext).getVisibility());
        // Stopping playback hides the text entirely but keeps the playing indicator's space, since
        // it is INVISIBLE and not GONE.
        assertEquals(View.INVISIBLE, shown(0).findViewById(R.id.currently_playing).getVisibility());
    }

    @Test
    public void rowMenuShowsInfoAndSwitchesToAndFromASpeakerSystemWhoseInfoRemovesTheFollower() throws Exception {
        start(new StandInSpeaker("Living", "uuid-l", true), new StandInSpeaker("Patio", "uuid-p", true));
        group(1, 0);
        assertEquals("Info", menu(shown(0), R.id.device_info));
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Living", text(info.getWindow().getDecorView(), R.id.device_name_friendly_text_view_left));
        assertEquals("127.0.0.2", text(info.getWindow().getDecorView(), R.id.device_ip_text_view_left));
        info.findViewById(R.id.dismiss).performClick();
        assertFalse(info.isShowing());

        // Until the leader becomes a speaker system, its row has no secondary image button.
        assertNull(shown(0).findViewById(R.id.device_image_button_secondary));
        assertEquals("Make speaker system", menu(shown(0), R.id.popup_change_to_speakersystem));
        assertNotNull(shown(0).findViewById(R.id.device_image_button_secondary));
        assertEquals("Living & Patio", text(shown(0), R.id.device_name_friendly_text_view));
        // As a system, the leader's row names both speakers, and the follower's row is drawn
        // without a name view.
        assertNull(shown(1).findViewById(R.id.device_name_friendly_text_view));

        menu(shown(0), R.id.device_info);
        info = ShadowDialog.getLatestDialog();
        assertEquals("Patio", text(info.getWindow().getDecorView(), R.id.device_name_friendly_text_view_right));
        // Tapping the follower's icon in the info dialog removes it from the group. Both speakers
        // then stand alone with their own names.
        info.findViewById(R.id.device_icon_right).performClick();
        Host.idle();
        assertFalse(device(1).hasParent());
        assertTrue(device(0).getChildList().isEmpty());
        assertEquals("Living", text(shown(0), R.id.device_name_friendly_text_view));
        assertEquals("Patio", text(shown(1), R.id.device_name_friendly_text_view));

        // The same menu item now reads "Make single speaker" and switches the row back.
        assertEquals("Make single speaker", menu(shown(0), R.id.popup_change_to_speakersystem));
        assertNull(shown(0).findViewById(R.id.device_image_button_secondary));
    }

    @Test
    public void wifiLostClearsTheListAndStopsRefreshingWifiBackRestartsDiscovery() throws Exception {
        StandInSpeaker kitchen = new StandInSpeaker("Kitchen", "uuid-k", true);
        start(kitchen);
        List<Boolean> changes = new ArrayList<>();
        // Each Wi-Fi change the manager reports is recorded here.
        StreamControlWifiManager.instance().subscribeCallback(changes::add);

        Host.wifi(false);
        // A repeated "off" must not be reported twice; the recorded list below holds one false and
        // one true.
        Host.wifi(false);
        assertEquals(0, list.getCount());
        assertTrue(DeviceContainer.instance().getAll().isEmpty());
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.empty).getVisibility());
        Thread.sleep(2500); // past the first refresh, which would have restarted discovery
        assertFalse(Discovery.instance().isRunning());

        Host.wifi(true);
        Host.wifi(true);
        assertEquals(Arrays.asList(false, true), changes);
        Host.announce(kitchen);
        // After Wi-Fi returns, the announcement restarts discovery and the row is drawn again.
        assertTrue(Discovery.instance().isRunning());
        assertEquals("Kitchen", text(shown(0), R.id.device_name_friendly_text_view));
        // the speaker's reports redraw the row again
        await(() -> device(0).isConnected());
        kitchen.setVolume(50);
        assertEquals(50, bar(shown(0)).getProgress());

        // a closed overview no longer follows the Wi-Fi
        controller.pause().stop().destroy();
        controller = null;
        Host.wifi(false);
        Host.wifi(true);
        Thread.sleep(1500);
        Host.idle();
        assertFalse(Discovery.instance().isRunning());
    }

    // Mute all, with the speaker's alerts and messages
    @Test
    public void muteAllMenuMutesEverySpeakerAnAlertReachesTheOverviewAndANetworkErrorMessageResetsItsSpeaker() throws Exception {
        StandInSpeaker kitchen = new StandInSpeaker("Kitchen", "uuid-k", true);
        StandInSpeaker bedroom = new StandInSpeaker("Bedroom", "uuid-b", false);
        MainActivity activity = start(kitchen, bedroom);
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertEquals("Mute all", menu.findItem(R.id.menu_mute_all).getTitle().toString());
        // Calling the menu item's action mutes both speakers, and their DeviceManagers report mute
        // too.
        menu.performIdentifierAction(R.id.menu_mute_all, 0);
        await(() -> kitchen.isMute() && bedroom.isMute());
        assertTrue(device(0).getMute() && device(1).getMute());

        kitchen.sendAlert("alert-7", "Update ready");
        List<String> logged = new ArrayList<>();
        ShadowLog.getLogsForTag("DeviceOverviewFragment").forEach(item -> logged.add(item.msg));
        // An alert is logged under the DeviceOverviewFragment tag as three lines: sender, id and
        // caption.
        assertTrue(logged.containsAll(List.of("onAlert() Sender: Kitchen", "onAlert() Id: alert-7", "onAlert() Caption: Update ready")));

        // A message titled "Network Error" drops only that speaker's connection, while an "Info"
        // message leaves the bedroom speaker connected.
        kitchen.sendMessage("Network Error", "Error", "lost");
        bedroom.sendMessage("Info", "Note", "nothing wrong");
        assertEquals(0, kitchen.getConnectedCount());
        assertFalse(DeviceContainer.instance().get("uuid-k").isConnected());
        assertEquals(1, bedroom.getConnectedCount());
        assertTrue(DeviceContainer.instance().get("uuid-b").isConnected());
    }

    // rules the list rests on: a speaker that does not answer reports no volume; a follower whose
    // leader is absent stands alone until the leader is found; the version is cut at its first '-'
    @Test
    public void silentSpeakerHasNoVolumeAndAFollowerOfAnAbsentLeaderStandsAloneUntilItIsFound() throws Exception {
        // The footer cuts the version at its first '-', so "2.4.1-rc3" is shown as "V2.4.1".
        shadowOf(Host.context().getPackageManager()).getInternalMutablePackageInfo(Host.context().getPackageName()).versionName = "2.4.1-rc3";
        StandInSpeaker alpha = new StandInSpeaker("Alpha", "uuid-a", true);
        StandInSpeaker zed = new StandInSpeaker("Zed", "uuid-z", true);
        StandInSpeaker silent = new StandInSpeaker("Beta", "uuid-s", true);
        // Stopped before it is announced, this speaker never answers, so its row reports no
        // volume.
        silent.stop();
        // A saved group makes Alpha a follower of Zed before either is found.
        Discovery.instance().persGroupsAddFollower(new DeviceRowEntry("Alpha", alpha.getAddress(), alpha.getPort(), "uuid-a", true),
                new DeviceRowEntry("Zed", zed.getAddress(), zed.getPort(), "uuid-z", true));
        MainActivity activity = start(alpha);
        assertEquals("V2.4.1", text(activity.getWindow().getDecorView(), R.id.version));
        Host.announce(silent);
        DeviceOverviewAdapter adapter = (DeviceOverviewAdapter) list.getAdapter();
        // With Zed absent, Alpha stands alone at position 0 and Beta follows it by name.
        assertEquals(DeviceOverviewAdapter.TYPE_UNGROUPED, adapter.getItemViewType(0));
        assertEquals("Beta", text(shown(1), R.id.device_name_friendly_text_view));
        // The silent speaker's slider is disabled and its volume area is drawn at half alpha.
        assertFalse(bar(shown(1)).isEnabled());
        assertEquals(0.5f, shown(1).findViewById(R.id.device_row_volume_layout).getAlpha(), 0);
        assertTrue(bar(shown(0)).isEnabled());

        Host.announce(zed);
        // Once Zed is found, Alpha's row moves under Zed as its receiver, so the order becomes
        // Beta, Zed, Alpha.
        assertEquals("Beta", device(0).getDeviceRowEntry().getName());
        assertEquals("Zed", device(1).getDeviceRowEntry().getName());
        assertEquals("Alpha", device(2).getDeviceRowEntry().getName());
        assertEquals(DeviceOverviewAdapter.TYPE_SOURCE, adapter.getItemViewType(1));
        assertEquals(DeviceOverviewAdapter.TYPE_RECEIVER, adapter.getItemViewType(2));
    }
}
