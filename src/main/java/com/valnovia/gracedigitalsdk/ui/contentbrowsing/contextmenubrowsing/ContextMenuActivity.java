package com.valnovia.gracedigitalsdk.ui.contentbrowsing.contextmenubrowsing;

import android.app.ListActivity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.valnovia.gracedigitalsdk.R;
import com.valnovia.gracedigitalsdk.data.BrowseRowEntry;
import com.valnovia.gracedigitalsdk.helper.DeviceContainer;
import com.valnovia.gracedigitalsdk.ui.contentbrowsing.ContentBrowseActivity;
import com.valnovia.gracedigitalsdk.ui.contentbrowsing.ContentBrowseAdapter;
import com.valnovia.remotebrowser.RemoteBrowser;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the context menu the current device reported for a content row: its title and entries. A
 * tap has the device carry the entry out and closes the menu. ContentBrowseAdapter reads album art
 * through it, from the cache ContentBrowseActivity fills.
 */
public class ContextMenuActivity extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stream_list_view);
        setTitle(getIntent().getStringExtra("title"));
        RemoteBrowser browser = DeviceContainer.instance().getCurrentDevice().browser();
        List<BrowseRowEntry> rows = new ArrayList<BrowseRowEntry>();
        int numItems = getIntent().getIntExtra("numItems", 0);
        for (int i = 0; i < numItems; i++) {
            BrowseRowEntry row = new BrowseRowEntry();
            if (browser.getContextMenuRowEntry(i, row))
                rows.add(row);
        }
        // Menu entries have no menu of their own and are not reordered.
        setListAdapter(new ContentBrowseAdapter(this, R.layout.stream_list_view, rows, null, null));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        DeviceContainer.instance().getCurrentDevice().browser().selectContextMenuItem(position);
        finish();
    }

    public Bitmap getBitmapFromMemCache(String uri) {
        return ContentBrowseActivity.getBitmapFromMemCache(uri);
    }
}
