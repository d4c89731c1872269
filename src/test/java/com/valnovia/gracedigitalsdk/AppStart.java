package com.valnovia.gracedigitalsdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valnovia.remotebrowser.RowEntry;
import com.valnovia.remotebrowser.StandbyState;
import com.valnovia.standin.StandInSpeaker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app (its launcher activity) under Robolectric with three stand-in speakers on the
 * network, prints each row the device list shows and saves a screenshot to target/app-start.png.
 * Run: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        StandInSpeaker living = new StandInSpeaker("Living Room", "uuid-living", true);
        StandInSpeaker kitchen = new StandInSpeaker("Kitchen", "uuid-kitchen", true);
        StandInSpeaker bedroom = new StandInSpeaker("Bedroom", "uuid-bedroom", false);
        living.setVolume(40);
        RowEntry song = living.addRow(null, "Morning Song");
        song.set_playable(true);
        song.get_mediaData().set_artist("The Stand-ins");
        // The Living Room row is expected to show this song in its metadata text.
        living.play(song);
        kitchen.setVolume(25);
        kitchen.setMute(true);
        // Only the bedroom goes into network standby, which its row shows through the shadow
        // view's alpha.
        bedroom.setStandbyState(StandbyState.eStandbyStateNetworkStandby);

        Host.wifi(true);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Host.announce(living, kitchen, bedroom);
        ListView list = activity.findViewById(android.R.id.list);
        // the overview connects to each speaker in the background; wait for their reports
        for (int i = 0; i < 50 && !allReported(list); i++) {
            // Up to 50 rounds of 100 ms, about 5 s, each running what is due on the main looper so
            // that reports reach the list; on timeout the rows are printed as they stand.
            Thread.sleep(100);
            Host.idle();
        }
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build each row afresh.
            View row = list.getAdapter().getView(i, null, list);
            TextView metadata = row.findViewById(R.id.metadata_scrolltext);
            // The friendly name, device name and volume bar progress come first. Then muted is
            // added if the mute button is selected, playing if the metadata view is visible, and
            // network standby if the shadow's alpha is above 0.
            System.out.println("row " + i + ": " + text(row, R.id.device_name_friendly_text_view) + " | "
                    + text(row, R.id.device_name_text_view) + " | volume bar "
                    + ((SeekBar) row.findViewById(R.id.device_row_volume_bar)).getProgress()
                    + (row.findViewById(R.id.device_row_mute_button).isSelected() ? " | muted" : "")
                    + (metadata.getVisibility() == View.VISIBLE ? " | playing " + metadata.getText() : "")
                    + (row.findViewById(R.id.row_device_shadow).getAlpha() > 0 ? " | network standby" : ""));
        }

        View root = activity.getWindow().getDecorView();
        // NATIVE graphics mode lets draw fill this ARGB_8888 bitmap, sized to the laid-out decor
        // view, with real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory.
        try (FileOutputStream out = new FileOutputStream("target/app-start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/app-start.png");
        StandInSpeaker.stopAll();
    }

    /**
     * True only when there are at least three rows and each of the first three has a volume of 0
     * or more. A negative volume counts as not yet reported.
     */
    private static boolean allReported(ListView list) {
        if (list.getAdapter().getCount() < 3)
            return false;
        for (int i = 0; i < 3; i++)
            if (((com.valnovia.gracedigitalsdk.helper.DeviceManager) list.getAdapter().getItem(i)).getCurrentVolume() < 0)
                return false;
        return true;
    }

    private static CharSequence text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText();
    }
}
