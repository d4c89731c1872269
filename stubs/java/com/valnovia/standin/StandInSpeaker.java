// Stands in for a networked speaker: in-process state, reachable over TCP at a loopback address of its own (127.0.0.2, 127.0.0.3, ...):<ephemeral port>, reporting to connected RemoteBrowsers.
package com.valnovia.standin;

import com.valnovia.remotebrowser.Alert;
import com.valnovia.remotebrowser.AmazonLoginAppCode;
import com.valnovia.remotebrowser.AmazonLoginDeviceInfo;
import com.valnovia.remotebrowser.ContextMenu;
import com.valnovia.remotebrowser.EditType;
import com.valnovia.remotebrowser.Message;
import com.valnovia.remotebrowser.PlayState;
import com.valnovia.remotebrowser.PlayStatus;
import com.valnovia.remotebrowser.RemoteBrowserObserver;
import com.valnovia.remotebrowser.RowEntry;
import com.valnovia.remotebrowser.StandbyState;
import com.valnovia.remotebrowser.VolumeStatus;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class StandInSpeaker {
    private static final List<StandInSpeaker> SPEAKERS = new ArrayList<>();

    private final String _name;
    private final String _address;
    private final String _uuid;
    private final boolean _multiroom;
    private final ServerSocket _server;
    private final Thread _acceptor;
    private int _volume, _min = 0, _max = 100, _step = 1;
    private boolean _mute, _loggedIn;
    private StandbyState _standbyState = StandbyState.eStandbyStateOnline;
    private PlayState _playState = PlayState.ePlayStateStop;
    private RowEntry _playing;
    private String _scope = "", _scopeData = "", _codeVerifier = "";
    private AmazonLoginAppCode _lastAppCode;
    private Message _message;
    private Alert _alert;
    /** Rows of each folder; the key null holds the top level. */
    private final Map<RowEntry, List<RowEntry>> _children = new HashMap<>();
    /** Connected browsers (by their observer), each with its stack of opened folders. */
    private final Map<RemoteBrowserObserver, Deque<RowEntry>> _clients = new LinkedHashMap<>();
    /** Context-menu entries of each row, as given; the row whose menu each browser has open; the entry last chosen. */
    private final Map<RowEntry, List<RowEntry>> _menus = new HashMap<>();
    private final Map<RemoteBrowserObserver, RowEntry> _openMenus = new HashMap<>();
    private RowEntry _chosen;

    public StandInSpeaker(String name, String uuid, boolean multiroom) {
        _name = name;
        _uuid = uuid;
        _multiroom = multiroom;
        try {
            _address = freeAddress();
            _server = new ServerSocket(0, 50, InetAddress.getByName(_address));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        _acceptor = new Thread(() -> {
            while (!_server.isClosed()) {
                try {
                    _server.accept().close();
                } catch (IOException ignored) {
                }
            }
        }, "StandInSpeaker " + name);
        _acceptor.setDaemon(true);
        _acceptor.start();
        synchronized (SPEAKERS) {
            SPEAKERS.add(this);
        }
    }

    /** The answering speaker at ipAddress:port, or null. */
    public static StandInSpeaker find(String ipAddress, int port) {
        for (StandInSpeaker s : all())
            if (s.getAddress().equals(ipAddress) && s.getPort() == port && s.isAnswering()) return s;
        return null;
    }

    /** The lowest loopback address from 127.0.0.2 on that no answering speaker has, as a network hands out. */
    private static String freeAddress() {
        for (int i = 2; ; i++) {
            String address = "127.0.0." + i;
            if (all().stream().noneMatch(s -> s.getAddress().equals(address))) return address;
        }
    }

    public static List<StandInSpeaker> all() {
        synchronized (SPEAKERS) {
            return new ArrayList<>(SPEAKERS);
        }
    }

    public static void stopAll() {
        for (StandInSpeaker s : all()) s.stop();
    }

    /** Stops answering: closes the socket, leaves the registry, and its browsers get onClientDisconnected(). */
    public synchronized void stop() {
        try {
            _server.close();
            // the port is free only once the accepting thread has left accept()
            _acceptor.join(1000);
        } catch (IOException | InterruptedException ignored) {
        }
        synchronized (SPEAKERS) {
            SPEAKERS.remove(this);
        }
        List<RemoteBrowserObserver> clients = new ArrayList<>(_clients.keySet());
        _clients.clear();
        for (RemoteBrowserObserver o : clients) o.onClientDisconnected();
    }

    public String getName() { return _name; }
    public String getUuid() { return _uuid; }
    public boolean isMultiroom() { return _multiroom; }
    public String getAddress() { return _address; }
    public int getPort() { return _server.getLocalPort(); }
    public boolean isAnswering() { return !_server.isClosed(); }
    public synchronized int getConnectedCount() { return _clients.size(); }
    public synchronized int getVolume() { return _volume; }
    public synchronized boolean isMute() { return _mute; }
    public synchronized StandbyState getStandbyState() { return _standbyState; }
    public synchronized PlayState getPlayState() { return _playState; }
    public synchronized String getPlayingName() { return _playing != null ? _playing.get_name() : null; }
    public synchronized boolean isLoggedIn() { return _loggedIn; }
    public synchronized AmazonLoginAppCode getLastAppCode() { return _lastAppCode; }
    public synchronized Message getMessage() { return _message; }
    public synchronized Alert getAlert() { return _alert; }

    private void report(Consumer<RemoteBrowserObserver> call) {
        for (RemoteBrowserObserver o : new ArrayList<>(_clients.keySet())) call.accept(o);
    }

    private VolumeStatus volumeStatus() {
        VolumeStatus v = new VolumeStatus();
        v.set_volume(_volume);
        v.set_min(_min);
        v.set_max(_max);
        v.set_step(_step);
        return v;
    }

    private PlayStatus playStatus() {
        PlayStatus p = new PlayStatus();
        p.set_playState(_playState);
        if (_playing != null) {
            p.set_name(_playing.get_name());
            p.set_mediaData(_playing.get_mediaData());
        }
        return p;
    }

    public synchronized void setVolumeRange(int min, int max, int step) {
        _min = min;
        _max = max;
        _step = step;
        setVolume(_volume);
    }

    /** Sets the level (kept within the range) and reports the volume status. */
    public synchronized void setVolume(int volume) {
        _volume = Math.max(_min, Math.min(_max, volume));
        VolumeStatus v = volumeStatus();
        report(o -> o.onVolumeStatusChanged(v));
    }

    public synchronized void setMute(boolean mute) {
        _mute = mute;
        report(o -> o.onMuteChanged(mute));
    }

    public synchronized void setStandbyState(StandbyState state) {
        _standbyState = state;
        report(o -> o.onStandbyStateChanged(state));
    }

    /** Plays the row (its name and media data become the play status), or stops with null; reports the play status. */
    public synchronized void play(RowEntry row) {
        _playing = row;
        _playState = row != null ? PlayState.ePlayStatePlay : PlayState.ePlayStateStop;
        PlayStatus p = playStatus();
        report(o -> o.onPlayStatusChanged(p));
    }

    /** The scope and scope data handed out for Amazon sign-in, and the code verifier whose SHA-256 hex is handed out. */
    public synchronized void setAmazon(String scope, String scopeData, String codeVerifier) {
        _scope = scope;
        _scopeData = scopeData;
        _codeVerifier = codeVerifier;
    }

    public synchronized void setLoggedIn(boolean loggedIn) {
        _loggedIn = loggedIn;
        report(o -> o.onAmazonLoggedInChanged(loggedIn));
    }

    /** Stores the message and reports onMessage(). */
    public synchronized void sendMessage(String id, String caption, String text) {
        _message = new Message();
        _message.set_messageId(id);
        _message.set_captionText(caption);
        _message.set_messageText(text);
        report(RemoteBrowserObserver::onMessage);
    }

    /** Stores the alert and reports onAlert(). */
    public synchronized void sendAlert(String id, String caption) {
        _alert = new Alert();
        _alert.set_alertId(id);
        _alert.set_captionText(caption);
        report(RemoteBrowserObserver::onAlert);
    }

    /** Adds a row named name to the folder parent (null: the top level; parent becomes browsable); the caller sets its other fields. */
    public synchronized RowEntry addRow(RowEntry parent, String name) {
        RowEntry row = new RowEntry();
        row.set_name(name);
        if (parent != null) parent.set_browsable(true);
        _children.computeIfAbsent(parent, k -> new ArrayList<>()).add(row);
        return row;
    }

    // Called by RemoteBrowser for the browser with this observer.

    public synchronized boolean attach(RemoteBrowserObserver o) {
        if (!isAnswering()) return false;
        _clients.put(o, new ArrayDeque<>());
        o.onVolumeStatusChanged(volumeStatus());
        o.onMuteChanged(_mute);
        o.onPlayStatusChanged(playStatus());
        o.onStandbyStateChanged(_standbyState);
        reportView(o);
        return true;
    }

    public synchronized boolean detach(RemoteBrowserObserver o) {
        return _clients.remove(o) != null && isAnswering();
    }

    public synchronized boolean isConnected(RemoteBrowserObserver o) {
        return isAnswering() && _clients.containsKey(o);
    }

    private List<RowEntry> rows(RemoteBrowserObserver o) {
        Deque<RowEntry> path = _clients.get(o);
        return path == null ? List.of() : _children.getOrDefault(path.peek(), List.of());
    }

    private void reportView(RemoteBrowserObserver o) {
        o.onNumItemsChanged(rows(o).size());
        o.onViewChanged();
    }

    public synchronized int getNumItems(RemoteBrowserObserver o) {
        return rows(o).size();
    }

    public synchronized RowEntry getRow(RemoteBrowserObserver o, int index) {
        List<RowEntry> rows = rows(o);
        return index >= 0 && index < rows.size() ? rows.get(index) : null;
    }

    /** Checkbox row: flips "0"/"1"; folder: opens it; playable: plays it. Header and disabled rows do nothing. */
    public synchronized boolean selectItem(RemoteBrowserObserver o, int index) {
        RowEntry row = getRow(o, index);
        if (row == null || row.get_header() || row.get_disabled()) return false;
        if (row.get_editType() == EditType.eEditTypeCheckBox) {
            row.set_editData("1".equals(row.get_editData()) ? "0" : "1");
            report(c -> { if (rows(c).contains(row)) c.onViewChanged(); });
        } else if (row.get_browsable()) {
            _clients.get(o).push(row);
            reportView(o);
        } else if (row.get_playable()) {
            play(row);
        } else {
            return false;
        }
        return true;
    }

    /** Goes up one folder; false at the top level. */
    public synchronized boolean back(RemoteBrowserObserver o) {
        Deque<RowEntry> path = _clients.get(o);
        if (path == null || path.isEmpty()) return false;
        path.pop();
        reportView(o);
        return true;
    }

    /** Adds an entry named name to the row's context menu (the row gets one); the caller sets its other fields. */
    public synchronized RowEntry addContextMenuItem(RowEntry row, String name) {
        RowEntry item = new RowEntry();
        item.set_name(name);
        row.set_contextMenu(true);
        _menus.computeIfAbsent(row, k -> new ArrayList<>()).add(item);
        return item;
    }

    public synchronized RowEntry getChosenContextMenuItem() { return _chosen; }

    /** Opens the context menu of the row at index and reports onContextMenu(); false if the row has none. */
    public synchronized boolean openContextMenu(RemoteBrowserObserver o, int index) {
        RowEntry row = getRow(o, index);
        if (row == null || !_menus.containsKey(row)) return false;
        _openMenus.put(o, row);
        o.onContextMenu();
        return true;
    }

    /** The open menu: titled by its row, one level deep (entries open no further menus); null if none is open. */
    public synchronized ContextMenu getContextMenu(RemoteBrowserObserver o) {
        RowEntry row = _openMenus.get(o);
        if (row == null) return null;
        ContextMenu menu = new ContextMenu();
        menu.set_title(row.get_name());
        menu.set_depth(1);
        menu.set_numItems(_menus.get(row).size());
        return menu;
    }

    public synchronized RowEntry getContextMenuRow(RemoteBrowserObserver o, int index) {
        List<RowEntry> items = _menus.getOrDefault(_openMenus.get(o), List.of());
        return index >= 0 && index < items.size() ? items.get(index) : null;
    }

    /** Carries out the open menu's entry at index (records it as chosen) and closes the menu. */
    public synchronized boolean selectContextMenuItem(RemoteBrowserObserver o, int index) {
        RowEntry item = getContextMenuRow(o, index);
        if (item == null) return false;
        _chosen = item;
        _openMenus.remove(o);
        return true;
    }

    /** Moves the entries at the 1-based positions of the opened folder to the 1-based position to; reports the view to the browsers showing it. */
    public synchronized boolean movePlaylistItems(RemoteBrowserObserver o, int[] positions, int to) {
        List<RowEntry> rows = rows(o), moved = new ArrayList<>();
        for (int p : positions) {
            if (p < 1 || p > rows.size() || to < 1 || to > rows.size()) return false;
            moved.add(rows.get(p - 1));
        }
        rows.removeAll(moved);
        rows.addAll(Math.min(to - 1, rows.size()), moved);
        report(c -> { if (rows(c) == rows) c.onViewChanged(); });
        return true;
    }

    public synchronized void amazonLoginDeviceInfo(AmazonLoginDeviceInfo out) {
        out.set_scope(_scope);
        out.set_scopeData(_scopeData);
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(_codeVerifier.getBytes(StandardCharsets.US_ASCII)))
                hex.append(String.format("%02x", b));
            out.set_codeVerifierHash(hex.toString());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Keeps the code; signs in (and reports) when client id, redirect URI and code are all non-empty. */
    public synchronized boolean amazonLoginAppCode(AmazonLoginAppCode code) {
        _lastAppCode = code;
        if (isEmpty(code.get_clientId()) || isEmpty(code.get_redirectUri()) || isEmpty(code.get_code())) return false;
        setLoggedIn(true);
        return true;
    }

    /** Signs out (and reports); false if it was not signed in. */
    public synchronized boolean amazonLogout() {
        if (!_loggedIn) return false;
        setLoggedIn(false);
        return true;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
