package com.valnovia.gracedigitalsdk.ui.contentbrowsing;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.LruCache;
import android.view.View;
import android.widget.ListView;

import com.valnovia.gracedigitalsdk.R;
import com.valnovia.gracedigitalsdk.data.BrowseRowEntry;
import com.valnovia.gracedigitalsdk.helper.DeviceContainer;
import com.valnovia.gracedigitalsdk.helper.DeviceManager;
import com.valnovia.gracedigitalsdk.helper.StreamControlBroadcastReceiver;
import com.valnovia.gracedigitalsdk.ui.contentbrowsing.contextmenubrowsing.ContextMenuActivity;
import com.valnovia.remotebrowser.Alert;
import com.valnovia.remotebrowser.ContextMenu;
import com.valnovia.remotebrowser.Message;
import com.valnovia.remotebrowser.RemoteBrowser;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Shows the current device's current view. A tap selects the row on the device, and every view
 * change the device reports reloads the list. A row's menu button opens the context menu the device
 * reports for it, and a row dropped by drag moves on the device. Back goes up one level; at the top
 * level the activity finishes with RESULT_OK.
 */
public class ContentBrowseActivity extends FragmentActivity implements ContentBrowseFragment.ClickableListViewParent,
        ContentBrowseAdapter.PopupMenuCallbacks, ContentBrowseAdapter.PlaylistCallbacks, DeviceManager.DeviceManagerUtilsCallback {
    private static final String TAG = "ContentBrowseActivity";

    // Album art by URI, shared by all instances and by ContextMenuActivity. Sized in KiB, an
    // eighth of the heap.
    private static final LruCache<String, Bitmap> _albumArtCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
        @Override
        protected int sizeOf(String uri, Bitmap bitmap) {
            return bitmap.getByteCount() / 1024;
        }
    };

    private ContentBrowseFragment _fragment;

    private final Handler _handler = new Handler(Looper.getMainLooper());

    private final Runnable _reload = new Runnable() {
        @Override
        public void run() {
            loadRows();
        }
    };

    private final StreamControlBroadcastReceiver _viewChangedReceiver = new StreamControlBroadcastReceiver() {
        @Override
        protected void onReceiveFinished(Intent intent) {
            // The device reports a new view as an item count change and a view change: one reload
            // serves both.
            _handler.removeCallbacks(_reload);
            _handler.post(_reload);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content_browse);
        setTitle(getIntent().getStringExtra("title"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(_viewChangedReceiver, new IntentFilter("view_changed"));
        DeviceContainer.instance().getCurrentDevice().addManagerUtilsCallback(this);
        // The fragment's view is created once it is committed here, so showEmptyText can be used.
        loadRows();
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(_viewChangedReceiver);
        DeviceContainer.instance().getCurrentDevice().removeManagerUtilsCallback(this);
        _handler.removeCallbacks(_reload);
        super.onPause();
    }

    private RemoteBrowser browser() {
        return DeviceContainer.instance().getCurrentDevice().browser();
    }

    /**
     * Reads the current view's rows from the device and shows them in a new fragment.
     */
    private void loadRows() {
        RemoteBrowser browser = browser();
        List<BrowseRowEntry> rows = new ArrayList<BrowseRowEntry>();
        int numItems = browser.getNumItems();
        for (int i = 0; i < numItems; i++) {
            BrowseRowEntry row = new BrowseRowEntry();
            if (browser.getRowEntry(i, row))
                rows.add(row);
        }

        _fragment = ContentBrowseFragment.newInstance(this, rows);
        getSupportFragmentManager().beginTransaction().replace(R.id.content_fragment, _fragment).commitNow();
        _fragment.showEmptyText(rows.isEmpty());
        loadAlbumArt(rows);
    }

    /**
     * Loads the rows' album art that is not cached yet off the UI thread, then redraws the list.
     */
    private void loadAlbumArt(List<BrowseRowEntry> rows) {
        final List<String> uris = new ArrayList<String>();
        for (BrowseRowEntry row : rows) {
            String uri = row.get_mediaData().get_albumArtUri();
            if (uri != null && !uri.isEmpty() && getBitmapFromMemCache(uri) == null && !uris.contains(uri))
                uris.add(uri);
        }
        if (uris.isEmpty())
            return;

        new Thread(new Runnable() {
            @Override
            public void run() {
                OkHttpClient client = new OkHttpClient();
                for (String uri : uris) {
                    try (Response response = client.newCall(new Request.Builder().url(uri).build()).execute()) {
                        Bitmap bitmap = BitmapFactory.decodeStream(response.body().byteStream());
                        if (bitmap != null)
                            _albumArtCache.put(uri, bitmap);
                    } catch (Exception e) {
                        Log.e(TAG, "Album art not loaded: " + uri + " " + e);
                    }
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        _fragment.getBrowseAdapter().notifyDataSetChanged();
                    }
                });
            }
        }).start();
    }

    public static Bitmap getBitmapFromMemCache(String uri) {
        return _albumArtCache.get(uri);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The device reports the view change or play status that follows.
        browser().selectItem(position);
    }

    @Override
    public boolean onMenuItemClick(int position) {
        // The device reports the row's context menu, which onContextMenu shows.
        return browser().openContextMenu(position);
    }

    @Override
    public boolean onMovePlaylistItems(int[] entryIds, int toPosition) {
        // The device reports the view change that shows its new order.
        return browser().movePlaylistItems(entryIds, toPosition);
    }

    @Override
    public void onContextMenu(DeviceManager sender, ContextMenu contextMenu) {
        startActivity(new Intent(this, ContextMenuActivity.class).putExtra("title", contextMenu.get_title())
                .putExtra("numItems", contextMenu.get_numItems()));
    }

    @Override
    public void onContextMenuViewChanged() {
    }

    @Override
    public void onMessage(DeviceManager sender, Message msg) {
    }

    @Override
    public void onCloseMessage(DeviceManager sender) {
    }

    @Override
    public void onAlert(DeviceManager sender, Alert alert) {
    }

    @Override
    public void onShutdown() {
    }

    @Override
    public void onBackPressed() {
        // Going up reports a view change, which reloads the list.
        if (!browser().back()) {
            // top level: back to the overview, which refreshes on RESULT_OK
            setResult(RESULT_OK);
            finish();
        }
    }
}
