package com.valnovia.gracedigitalsdk.data;

import com.valnovia.remotebrowser.RowEntry;

/**
 * One row of the current device's current view, as the speaker reports it. Filled by
 * RemoteBrowser.getRowEntry(index, entry); the is/has methods read the row's flags.
 */
public class BrowseRowEntry extends RowEntry {

    public boolean isHeader() {
        return get_header();
    }

    public boolean isBrowsable() {
        return get_browsable();
    }

    public boolean isPlayable() {
        return get_playable();
    }

    public boolean hasContextMenu() {
        return get_contextMenu();
    }

    public boolean isDisabled() {
        return get_disabled();
    }
}
