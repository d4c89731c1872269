/*
 * Lists discovered devices as rows with name, address, now-playing text, volume bar, mute button
 * and context menu, and lets the user group or ungroup devices by dragging one row onto another.
 * Each row's layout is picked from its grouping role (source, receiver or ungrouped) and its
 * speaker-system flag. The row's list position is stored as a string tag on its image button, so
 * drag code can map views back to entries. startDrag passes the dragged DeviceManager as local
 * state. The ListView's drag listener records start and end y values into shared adapter fields,
 * and the per-row GroupingDeviceDragListener uses those and the drop target to add or remove a
 * follower through Discovery when the drag ends.
 */
package com.valnovia.gracedigitalsdk.ui.devicebrowsing;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valnovia.gracedigitalsdk.R;
import com.valnovia.gracedigitalsdk.data.DeviceRowEntry;
import com.valnovia.gracedigitalsdk.discovery.Discovery;
import com.valnovia.gracedigitalsdk.helper.CurrentTaskExecutor;
import com.valnovia.gracedigitalsdk.helper.DeviceManager;
import com.valnovia.remotebrowser.PlayState;
import com.valnovia.remotebrowser.StandbyState;

import java.util.List;

/**
 * Backed by the same list handed to the super constructor, so getItem and _adapterDevices see the
 * same entries; getView reads _adapterDevices directly.
 */
public class DeviceOverviewAdapter extends ArrayAdapter<DeviceManager> {
  /**
   * Row view types returned by getItemViewType; TYPE_MAX_COUNT is one past the largest type,
   * giving 3, because getViewTypeCount must cover types 0 to count minus 1.
   */
  public static final int TYPE_SOURCE = 0;
  public static final int TYPE_RECEIVER = 1;
  public static final int TYPE_UNGROUPED = 2;
  public static final int TYPE_MAX_COUNT = TYPE_UNGROUPED + 1;
  private static final String TAG = "DeviceAdapter";
  /**
   * Y values recorded by the ListView's drag listener set up in getView, with -1 meaning not yet
   * set; GroupingDeviceDragListener compares them at drag end to decide whether a drop with no
   * target moved far enough to ungroup.
   */
  protected int cord_start_y = -1;
  protected int cord_end_y = -1;
  private Context _context;
  private List<DeviceManager> _adapterDevices;
  private GroupingDeviceDragListener _groupingDragListener;
  /**
   * Static, so every adapter instance shares it: set to true at ACTION_DRAG_STARTED and back to
   * false at ACTION_DRAG_ENDED in GroupingDeviceDragListener.
   */
  private static boolean userAction;
  private boolean _mute;
  /**
   * Lets the volume slider switch the owner's receivers off while the user drags it, and back on
   * after the final level is sent.
   */
  private RegisterReceiverCallback _receiverCallback;

  public DeviceOverviewAdapter(
      Context context, int resource, List<DeviceManager> devices, RegisterReceiverCallback callback) {
    super(context, resource, devices);
    _context = context;
    _adapterDevices = devices;
    // One listener instance serves every row, so its drag state carries across rows for the whole
    // drag.
    _groupingDragListener = new GroupingDeviceDragListener(_context, this, _adapterDevices);
    _receiverCallback = callback;
  }

  @Override
  public int getItemViewType(int position) {

    // Positions past the end get -1, which lies outside the 0 to 2 range that getViewTypeCount
    // declares.
    if (position >= getCount()) {
      return -1;
    }

    DeviceManager device = getItem(position);

    // A device counts as a receiver only while its parent exists and is not dead; a device whose
    // parent has died falls through to the source and ungrouped checks.
    if (device.hasParent() && device.getParent() != null && !device.getParent().isDead()) {
      return TYPE_RECEIVER;
    }
    if (device.hasChild()) {
      return TYPE_SOURCE;
    }
    return TYPE_UNGROUPED;
  }

  @Override
  public int getViewTypeCount() {
    return TYPE_MAX_COUNT;
  }

  /**
   * Shows the device's name and address on the left and, when it has followers, the first
   * follower's name and address on the right; tapping the right icon removes that follower from
   * its group.
   */
  public void showInfoDialog(final DeviceManager device) {
    final Dialog dialog = new Dialog(_context, R.style.PopupDialogSueTheme);
    dialog.setContentView(R.layout.speakersystem_popupinfo);
    dialog.setTitle(device.getDeviceRowEntry().getName());

    ImageView deviceIcon = dialog.findViewById(R.id.device_icon_left);
    deviceIcon.setSelected(true);
    final TextView deviceNameFriendly =
        dialog.findViewById(R.id.device_name_friendly_text_view_left);
    final TextView deviceNameLeft = dialog.findViewById(R.id.device_ip_text_view_left);
    deviceNameFriendly.setText(device.getDeviceRowEntry().getName());
    deviceNameLeft.setText(device.getDeviceRowEntry().getIpAddress());

    // if children is 2 or more puts only first in the right speaker
    List<DeviceManager> childList = device.getChildList();
    if (childList.size() >= 1) {
      final DeviceManager child = childList.get(0);
      DeviceRowEntry entry = child.getDeviceRowEntry();
      final ImageView deviceIconRight = dialog.findViewById(R.id.device_icon_right);
      deviceIconRight.setSelected(true);
      final TextView deviceNameFriendlyRight =
          dialog.findViewById(R.id.device_name_friendly_text_view_right);
      final TextView deviceNameRight = dialog.findViewById(R.id.device_ip_text_view_right);
      deviceNameFriendlyRight.setText(child.getDeviceRowEntry().getName());
      deviceNameRight.setText(child.getDeviceRowEntry().getIpAddress());

      deviceIconRight.setOnClickListener(
          new View.OnClickListener() {
            // Makes sure the follower is removed at most once per dialog; after the first tap the
            // right side is blanked, and later taps do nothing.
            boolean pressed = false;

            @Override
            public void onClick(View v) {
              if (!pressed) {
                Discovery.instance().persGroupsRemoveFollower(child);
                deviceIconRight.setSelected(false);
                deviceNameFriendlyRight.setText("");
                deviceNameRight.setText("");
                pressed = true;
              }
            }
          });
    }

    Button dismissButton = dialog.findViewById(R.id.dismiss);

    dismissButton.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            dialog.dismiss();
          }
        });
    dialog.show();
  }

  @Override
  public View getView(int position, View convertView, final ViewGroup parent) {
    // Every call inflates a fresh row and never reuses convertView; null is returned for positions
    // past the list and for entries without a row entry.
    if (position >= _adapterDevices.size()) {
      return null;
    }

    final DeviceManager device = _adapterDevices.get(position);

    final DeviceRowEntry deviceRowEntry = device.getDeviceRowEntry();

    final View rowView;
    final int type = getItemViewType(position);

    if (deviceRowEntry != null) {
      LayoutInflater layoutInflater =
          (LayoutInflater) _context.getSystemService(_context.LAYOUT_INFLATER_SERVICE);

      // Non-receivers use the speaker-system row when they are flagged as one. Receivers use the
      // speaker-system receiver row when their parent is flagged, and the plain receiver row
      // otherwise.
      if (type != TYPE_RECEIVER) {
        if (device.is_isSpeakerSystem()) {
          rowView = layoutInflater.inflate(R.layout.row_device_speakersystem, null);
        } else {
          rowView = layoutInflater.inflate(R.layout.row_device, null);
        }
      } else {
        if (device.getParent() != null  && device.getParent().is_isSpeakerSystem()) {
          rowView = layoutInflater.inflate(R.layout.row_device_speakersystem_reciever, null);
          // The speaker-system receiver row is returned just as inflated, with no name, volume,
          // menu or drag binding.
          return rowView;
        } else {
          rowView = layoutInflater.inflate(R.layout.row_device_receiver, null);
        }
      }

      final TextView deviceNameFriendly =
          rowView.findViewById(R.id.device_name_friendly_text_view);
      final TextView deviceName = rowView.findViewById(R.id.device_name_text_view);

      final ImageButton deviceImageButton =
          rowView.findViewById(R.id.device_image_button);
      final ImageButton deviceImageButtonSecondary =
          rowView.findViewById(R.id.device_image_button_secondary);
      ImageButton contextMenu = rowView.findViewById(R.id.context_menu_button);
      final LinearLayout volumeLayoutSlider =
          rowView.findViewById(R.id.device_row_volume_layout);
      final SeekBar sbVolume = rowView.findViewById(R.id.device_row_volume_bar);
      // The bar counts volume steps, not raw units: with min 0, max 100 and step 5, the bar runs
      // from 0 to 20.
      sbVolume.setMax((device.getMaxVolume() - device.getMinVolume()) / device.getVolumeStep());
      final ImageButton muteButton = rowView.findViewById(R.id.device_row_mute_button);
      // startDrag and GroupingDeviceDragListener use this tag to map a row view back to its entry
      // in _adapterDevices, so it must equal the list index.
      deviceImageButton.setTag(Integer.toString(position));
      ImageView iv = rowView.findViewById(R.id.currently_playing);
      TextView metadataTextView = rowView.findViewById(R.id.metadata_scrolltext);

      // The secondary icon is selected only when the speaker system has at least one follower.
      if (device.is_isSpeakerSystem()) {
        deviceImageButton.setSelected(true);
        int childSize = device.getChildList().size();
        if (childSize != 0) {
          deviceImageButtonSecondary.setSelected(true);
        } else {
          deviceImageButtonSecondary.setSelected(false);
        }
      }

      // The now-playing icon and the metadata text show only in the play state; otherwise the icon
      // keeps its space (INVISIBLE) while the text collapses (GONE) and is cleared.
      if ((device.getPlayState() == PlayState.ePlayStatePlay)) {
        if (iv != null) iv.setVisibility(View.VISIBLE);
        if (metadataTextView != null) {
          metadataTextView.setVisibility(View.VISIBLE);
          metadataTextView.setSelected(true);
          metadataTextView.setText(device.getMetadataString());
        }
      } else {
        if (iv != null) iv.setVisibility(View.INVISIBLE);
        if (metadataTextView != null) {
          metadataTextView.setVisibility(View.GONE);
          metadataTextView.setText("");
        }
      }

      // A speaker system with a follower is labelled with both names, for example "A & B", using
      // only the first follower.
      String name = deviceRowEntry.getName();
      if (device.is_isSpeakerSystem() && device.getChildList().size() != 0)
        name += " & " + device.getChildList().get(0).getDeviceRowEntry().getName();
      deviceNameFriendly.setText(name);
      deviceNameFriendly.setSelected(true);
      if (deviceName != null) deviceName.setText(deviceRowEntry.getIpAddress());

      // Each getView call replaces the ListView's drag listener, so the last row bound owns it; it
      // only records y values into cord_start_y and cord_end_y, and it returns true so it keeps
      // receiving drag events.
      parent.setOnDragListener(
          new View.OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {
              int cord_y = (int) event.getY();

              switch (event.getAction()) {
                case DragEvent.ACTION_DRAG_STARTED:
                  Log.d("listView", "ACTION_DRAG_STARTED");
                  cord_start_y = cord_y + 105;
                  // The end starts where the drag starts, not where an earlier drag ended: the rows
                  // read it at ACTION_DRAG_ENDED before this listener gets that event.
                  cord_end_y = cord_y + 103;
                  break;

                case DragEvent.ACTION_DRAG_ENTERED:
                  Log.d("listView", "ACTION_DRAG_ENTERED");
                  // Fills in the start only when no ACTION_DRAG_STARTED has set it.
                  if (cord_start_y == -1) cord_start_y = cord_y + 105;
                  break;

                case DragEvent.ACTION_DRAG_LOCATION:
                  Log.d("listView", "ACTION_DRAG_LOCATION");
                  break;

                case DragEvent.ACTION_DRAG_EXITED:
                  cord_end_y = cord_y + 103;
                  Log.d(
                      "listView",
                      "ACTION_DRAG_EXITED  cord_y=" + cord_y + " cord_end_y=" + cord_end_y);

                  break;

                case DragEvent.ACTION_DROP:
                  Log.d("listView", "ACTION_DROP");
                  cord_end_y = cord_y + 103;
                  break;

                case DragEvent.ACTION_DRAG_ENDED:
                  Log.d("listView", "ACTION_DRAG_ENDED");
                  // Falls back to the final y only when no exit or drop has recorded an end.
                  if (cord_end_y == -1) cord_end_y = cord_y + 103;
                  break;

                default:
                  break;
              }
              return true;
            }
          });

      // The controls are wired only for a non-negative current volume; otherwise the bar and its
      // layout are disabled and dimmed to half opacity.
      if (volumeLayoutSlider != null
          && sbVolume != null
          && device.getCurrentVolume() >= 0) { // only when the device reports a volume
        sbVolume.setMax((device.getMaxVolume() - device.getMinVolume()) / device.getVolumeStep());
        // _mute is a single adapter field shared by every row, so each bound row overwrites it;
        // the mute button therefore toggles from its own device's mute and level, and the bar's
        // listener keeps its own level.
        _mute = device.getMute();
        if (_mute) {
          // While muted, the bar shows 0 but the device keeps its level, so unmuting restores the
          // bar from it.
          sbVolume.setProgress(0);
        } else {
          // Example: with min 0, step 5 and current volume 35, the progress is 7.
          sbVolume.setProgress((device.getCurrentVolume() - device.getMinVolume()) / device.getVolumeStep());
        }

        sbVolume.setOnSeekBarChangeListener(
            new SeekBar.OnSeekBarChangeListener() {
              // Each row's listener has its own executor and level, so sliders on different rows
              // never share pending sends.
              private CurrentTaskExecutor executor = new CurrentTaskExecutor();
              // this row's level
              private int _volume = device.getCurrentVolume();

              @Override
              public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                // Reverses the progress formula: progress 7 with step 5 and min 0 gives 35. Only
                // moves made by the user that change the level schedule a send.
                int value = device.getVolumeStep() * progress + device.getMinVolume();
                if (fromUser && _volume != value) {
                  _volume = value;
                  // The Runnable reads _volume when it runs, so it sends the level current at that
                  // moment; for a speaker system it also sets the first follower to the same
                  // level.
                  executor.setCurrTask(
                      new Runnable() {
                        @Override
                        public void run() {
                  device.browser().setVolume(_volume);
                  if (device.is_isSpeakerSystem()) {
                    int size = device.getChildList().size();
                    if (size != 0) {
                       DeviceManager dm = device.getChildList().get(0);
                       dm.browser().setVolume(_volume);
                       }
                     }
                    }
                  });
                  Log.d(
                      "DeviceOverviewVolumeSlider",
                      "onProgressChanged(): current value is " + _volume);
                }
              }

              @Override
              public void onStartTrackingTouch(SeekBar sb) {
                Log.d(
                    "DeviceOverviewVolumeSlider",
                    "onStartTrackingTouch(): current value is " + _volume);
                // Receivers are switched off for the length of the drag, and the executor is
                // started with 50 before onProgressChanged hands it any work.
                _receiverCallback.unregisterReceivers();
                executor.startExecution(50);
              }

              @Override
              public void onStopTrackingTouch(SeekBar sb) {
                Log.d(
                    "DeviceOverviewVolumeSlider",
                    "onStopTrackingTouch(): current value is " + _volume);
                // After the executor is stopped, a new thread sends the final _volume and only
                // then registers the receivers again, which keeps the network call off the UI
                // thread.
                executor.stopExecution();
                new Thread(
                        new Runnable() {
                          @Override
                          public void run() {
                            device.browser().setVolume(_volume);
                            _receiverCallback.registerReceivers();
                          }
                        })
                    .start();
              }
            });

        muteButton.setSelected(_mute);
        muteButton.setOnClickListener(
            new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                _mute = !device.getMute();
                muteButton.setSelected(_mute);
                // The bar drops to 0 on mute and returns to the device's current level on unmute,
                // before the mute command is sent.
                if (_mute) {
                  sbVolume.setProgress(0);
                } else {
                  sbVolume.setProgress((device.getCurrentVolume() - device.getMinVolume()) / device.getVolumeStep());
                }
                device.browser().setMute(_mute);
              }
            });

        sbVolume.setEnabled(true);
        volumeLayoutSlider.setEnabled(true);
        volumeLayoutSlider.setAlpha(1);

      } else { // Disable Volume slider
        sbVolume.setEnabled(false);
        volumeLayoutSlider.setEnabled(false);
        volumeLayoutSlider.setAlpha(0.5f);
      }

      // Speaker systems get their own menu variant; the toggle item flips the speaker-system flag,
      // and notifyDataSetChanged rebuilds every row so the row switches layout.
      if (contextMenu != null) {
        contextMenu.setOnClickListener(
            new View.OnClickListener() {

              @Override
              public void onClick(View v) {
                // Open the Device context menu
                // Initialize the popup menu:
                PopupMenu popup = new PopupMenu(getContext(), v);
                MenuInflater inflater = popup.getMenuInflater();
                if (device.is_isSpeakerSystem()) {
                  inflater.inflate(R.menu.device_popup_menu_speaker, popup.getMenu());
                } else {
                  inflater.inflate(R.menu.device_popup_menu, popup.getMenu());
                }
                popup.setOnMenuItemClickListener(
                    new PopupMenu.OnMenuItemClickListener() {
                      @Override
                      public boolean onMenuItemClick(MenuItem menuItem) {
                        Log.d("ContentBrowseAdapter", "menuItem position: " + menuItem.getItemId());
                        int itemId = menuItem.getItemId();
                        if (itemId == R.id.device_info) {
                          showInfoDialog(device);
                        } else if (itemId == R.id.popup_change_to_speakersystem) {
                          device.set_isSpeakerSystem(!device.is_isSpeakerSystem());
                          notifyDataSetChanged();
                        }
                        return true;
                      }
                    });
                popup.show();
              }
            });
      }

      RelativeLayout layoutShadow = rowView.findViewById(R.id.row_device_shadow);

      if (layoutShadow != null) {
        // Rows of devices in network standby get a half-opaque shadow; all other rows clear it.
        if (device.getStandbyState() == StandbyState.eStandbyStateNetworkStandby) {
          layoutShadow.setAlpha(0.5f);
        } else {
          layoutShadow.setAlpha(0.0f);
        }
      }

      // Every row gets the shared grouping listener, which is what lets each row act as a drop
      // target.
      rowView.setOnDragListener(_groupingDragListener);

      return rowView;
    }
    return null;
  }

  /**
   * The dragged entry travels as the drag's local state, looked up from the position tag on the
   * view's image button; the shadow is drawn from dragView.
   */
  public void startDrag(View view, View dragView) {
    view.startDrag(
        null,
        new DeviceDragShadowBuilder(dragView),
        _adapterDevices.get(Integer.parseInt((String)
            view.findViewById(R.id.device_image_button).getTag())),
        0);
  }

  /**
   * Lets other code check whether a drag started from this list is in progress.
   */
  public static boolean isUserAction() {
    return userAction;
  }

  /**
   * Tracks one drag across its events: STARTED stores the dragged entry and clears the targets,
   * ENTERED highlights the parent row of the entry under the finger, DROP records the row it lands
   * on, and ENDED decides whether to group, ungroup or just redraw.
   */
  class GroupingDeviceDragListener implements View.OnDragListener {
    private Context _context;
    /**
     * Comes from startDrag's local state; every later event returns false while it is null.
     */
    private DeviceManager _startEntry;
    private DeviceManager _targetItem;
    private DeviceManager _targetItemParent;
    private DeviceManager _dropEntryParent;
    private DeviceManager _dropEntry;
    private View _parentDeviceView;
    private List<DeviceManager> _listDevices;

    // constructor
    public GroupingDeviceDragListener(
        Context context,
        DeviceOverviewAdapter listener,
        List<DeviceManager> listDevices) {
      _context = context;
      _listDevices = listDevices;
      _parentDeviceView = null;
    }

    @Override
    public boolean onDrag(View v, DragEvent event) {
      Log.d(TAG, "_listDevices size = " + _listDevices.size());
      final int action = event.getAction();
      switch (action) {
        case DragEvent.ACTION_DRAG_STARTED:
          Log.d(TAG, "ACTION_DRAG_STARTED");
          userAction = true;
          Log.d(TAG, "_refreshtask userAction set to: " + userAction);
          {
            // remember the dragged entry
            _startEntry = (DeviceManager) event.getLocalState();
            // Clearing the targets keeps a new drag from inheriting the previous drag's drop.
            _targetItem = null;
            _targetItemParent = null;
            _dropEntry = null;
            _dropEntryParent = null;
          }
          return true;
        case DragEvent.ACTION_DRAG_LOCATION:
          Log.d(TAG, "ACTION_DRAG_LOCATION");
          break;
        case DragEvent.ACTION_DRAG_EXITED:
          Log.d(TAG, "ACTION_DRAG_EXITED");
          if (_startEntry == null) return false;
          if (_parentDeviceView != null) {
            _parentDeviceView.setBackgroundColor(
                ContextCompat.getColor(
                    _context, R.color.transparent)); // remove the last BG drawable
            _parentDeviceView = null;
          }
          // After the finger leaves a row, the parent falls back to the dragged entry itself.
          _dropEntryParent = _startEntry;
          return true;
        case DragEvent.ACTION_DRAG_ENTERED:
          Log.d(TAG, "ACTION_DRAG_ENTERED");
          if (_startEntry == null) return false;
          {
            // find the current _dropEntry
            final String tag =
                (String) v.findViewById(R.id.device_image_button).getTag();
            // Parses the row's position tag set in getView.
            _dropEntry = _listDevices.get(Integer.parseInt(tag));
            _dropEntryParent = _dropEntry.getParent();

            ListView listView = (ListView) v.getParent();

            // Converts the parent's list index into a child index among the visible rows. For
            // example, with first visible position 3, no headers and the parent at index 5, the
            // row is child 2.
            int firstItem = listView.getFirstVisiblePosition() - listView.getHeaderViewsCount();
            int index = _listDevices.indexOf(_dropEntryParent) - firstItem;
            if (index < 0 || index >= listView.getChildCount()) {
              return false; // item beyond the screen
            }

            if (_dropEntry != null) {
              // an entry that is its own parent has no separate parent target
              _targetItemParent = (_dropEntry != _dropEntryParent) ? _dropEntryParent : null;
            }
            // The highlight goes on the parent's row, not on the row under the finger, matching
            // ENDED, which redirects a drop on a follower to that parent.
            _parentDeviceView = listView.getChildAt(index);
            _parentDeviceView.setBackgroundColor(
                ContextCompat.getColor(
                    _context, R.color.sue_green));
            return true;
          }
        case DragEvent.ACTION_DROP:
          Log.d(TAG, "ACTION_DROP");
          if (_startEntry == null) return false;
          {
            v.setBackgroundColor(
                ContextCompat.getColor(_context, R.color.transparent)); // clear the BG drawable
            final String tag =
                (String) v.findViewById(R.id.device_image_button).getTag();
            // A drop on the dragged entry's own row leaves _targetItem null, which ENDED treats
            // like a drop on empty space.
            DeviceManager targetItem = _listDevices.get(Integer.parseInt(tag));
            if (targetItem != null && targetItem != _startEntry) {
              _targetItem = targetItem;
            }
            return true;
          }
        case DragEvent.ACTION_DRAG_ENDED:
          Log.d(TAG, "ACTION_DRAG_ENDED event.getResult() = " + event.getResult());
          // userAction is cleared before the null check, so it resets even when no dragged entry
          // was recorded.
          userAction = false;
          Log.d(TAG, "_refreshtask userAction set to: " + userAction);
          if (_startEntry == null) return false;
          {
            boolean groupingChanged = false;

            if (_targetItem == null) {
              Log.d(TAG, "ACTION_DRAG_ENDED _targetItem = null");
              boolean movedAwayFromRow = false;
              // Example: a start y of 200 and an end y of 300 are stored as 305 and 403, a gap of
              // 98, which is over 80, so the entry counts as moved away.
              if (Math.abs(cord_end_y - cord_start_y) > 80) movedAwayFromRow = true;

              // Ungrouping on empty space also requires the dragged entry to have a parent and a
              // UUID that differs from its parent UUID by the != check.
              if (movedAwayFromRow
                  && _startEntry.hasParent()
                  && _startEntry.getDeviceRowEntry().getUUID() != _startEntry.getParentUUID()) {
                Log.d(TAG, "ACTION_DRAG_ENDED g - ungroup - dropped on empty space");
                Discovery.instance().persGroupsRemoveFollower(_startEntry);
                groupingChanged = true;
              }
            } else {
              // A drop on a follower is redirected to the parent recorded at ENTERED.
              _targetItem = (_targetItemParent != null) ? _targetItemParent : _targetItem;

              // multiroom support flag check
              if (!_targetItem.getDeviceRowEntry().getMultiroomSupported()) {
                Log.e(TAG, "_targetItem ("
                        + _targetItem.getDeviceRowEntry().getName()
                        + ") doesnt suppoert multiroom");

                notifyDataSetChanged();

                final Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                  @Override
                  public void run() {
                    Toast.makeText(getContext(), getContext().getResources().getString(R.string.info_nomultiroomsupport), Toast.LENGTH_SHORT).show();
                  }
                });

              } else {
                DeviceRowEntry startEntryRow = _startEntry.getDeviceRowEntry();
                String parentUUID =
                        (_startEntry.getParent() != null && _startEntry.getParent().getDeviceRowEntry() != null)
                                ? _startEntry.getParent().getDeviceRowEntry().getUUID()
                                : "";

                // Nothing changes when the parent UUID matches the target's. Otherwise a grouped
                // entry is removed from its group, even when it is dropped on another device, and
                // an ungrouped entry becomes a follower of the target.
                if (parentUUID != _targetItem.getDeviceRowEntry().getUUID()) {
                  if (_startEntry.hasParent()) {
                    Log.d(TAG, "ACTION_DRAG_ENDED g - ungroup");
                    Discovery.instance().persGroupsRemoveFollower(_startEntry);
                  } else {
                    Log.d(
                            TAG,
                            "ACTION_DRAG_ENDED g - group with: "
                                    + _targetItem.getDeviceRowEntry().getName());
                    Discovery.instance()
                            .persGroupsAddFollower(startEntryRow, _targetItem.getDeviceRowEntry());
                  }
                  groupingChanged = true;
                }
              }
            }

            Log.d(TAG, "ACTION_DRAG_ENDED - groupingChanged: " + groupingChanged);
            // Rows are redrawn here only when the grouping is unchanged, which also clears the
            // green highlight; when the grouping changed, no redraw is issued here.
            if (!groupingChanged) {
              notifyDataSetChanged();
            }
            Log.d(TAG, "ACTION_DRAG_ENDED - returning");
            return true;
          }
        default:
          break;
      }
      return false;
    }
  }

  /**
   * Draws the default shadow of the given view; the touch point is set back to the values the
   * superclass chose, so it stays where View.DragShadowBuilder places it.
   */
  class DeviceDragShadowBuilder extends View.DragShadowBuilder {

    public DeviceDragShadowBuilder(View view) {
      super(view);
    }

    @Override
    public void onDrawShadow(Canvas canvas) {
      super.onDrawShadow(canvas);
    }

    @Override
    public void onProvideShadowMetrics(Point shadowSize, Point shadowTouchPoint) {

      super.onProvideShadowMetrics(shadowSize, shadowTouchPoint);
      shadowTouchPoint.set(shadowTouchPoint.x, shadowTouchPoint.y);
    }
  }

  /**
   * Implemented by the adapter's owner and passed to the constructor. The slider calls
   * unregisterReceivers on touch start and calls registerReceivers from a worker thread after
   * release, so implementations run on a non-UI thread there.
   */
  interface RegisterReceiverCallback {
    void unregisterReceivers();

    void registerReceivers();
  }
}
