package com.valnovia.gracedigitalsdk.ui.contentbrowsing.contextmenubrowsing;

import android.app.Activity;
import android.graphics.Bitmap;

import com.valnovia.gracedigitalsdk.ui.contentbrowsing.ContentBrowseActivity;

/**
 * Nothing starts this activity yet; ContentBrowseAdapter only reads album art through it, from the
 * cache ContentBrowseActivity fills.
 */
public class ContextMenuActivity extends Activity {

    public Bitmap getBitmapFromMemCache(String uri) {
        return ContentBrowseActivity.getBitmapFromMemCache(uri);
    }
}
