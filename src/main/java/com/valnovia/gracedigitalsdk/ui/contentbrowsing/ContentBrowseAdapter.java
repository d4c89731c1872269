/*
 * Renders browse rows (headers, editable settings, browsable or playable entries) into a list or
 * grid and lets the user reorder them by dragging. getView fills each row through a cached
 * ViewHolder, choosing text, value, checkbox, icon or album art from its BrowseRowEntry. The
 * adapter, its superclass and the drag listener all hold the same entry list, so swaps made during
 * a drag are what getView and getCount see next. A drag begins with startDrag, which hands the
 * dragged entry over as local state. ItemDragListener swaps entries as the pointer enters rows and
 * reports the move through PlaylistCallbacks on drop, while the static userAction flag marks the
 * time from drag start to drag end.
 */
package com.valnovia.gracedigitalsdk.ui.contentbrowsing;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Display;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valnovia.gracedigitalsdk.R;
import com.valnovia.gracedigitalsdk.data.BrowseRowEntry;
import com.valnovia.gracedigitalsdk.ui.contentbrowsing.contextmenubrowsing.ContextMenuActivity;
import com.valnovia.remotebrowser.EnumValueVector;
import com.valnovia.remotebrowser.PlayState;

import java.util.List;

public class ContentBrowseAdapter extends ArrayAdapter<BrowseRowEntry> {

	/**
	 * Used to inflate rows and, when it is a ContentBrowseActivity or ContextMenuActivity, to read
	 * album art from that activity's bitmap cache.
	 */
	private Context _context;
	/**
	 * The list object the caller passed in, not a copy; ItemDragListener swaps entries in this
	 * same list.
	 */
	private List<BrowseRowEntry> _items;
	private PopupMenuCallbacks _callbacks;
	/**
	 * Compared with R.layout.gridview to pick row_gridview or row_browse and to skip the list-row
	 * text sizing for grid rows.
	 */
	private int _listResourceId;
	private PlaylistCallbacks _playlistCallbacks;

	/**
	 * The one progress bar shown at a time; changeProgressBar hides the old one before adopting a
	 * new one.
	 */
	private ProgressBar _currentProgress;

	private PlayState _currentPlayState = PlayState.ePlayStateUndefined;

	// Reference to the drag listener for this class.
	private ItemDragListener _itemDragListener;

	/**
	 * Static, so every adapter instance shares it. It is set when a drag starts and cleared when it
	 * ends.
	 */
	private static boolean userAction = false;

	private int count = 0;

	/**
	 * Child views of one row, stored as the row view's tag so a recycled row skips the
	 * findViewById lookups.
	 */
	static class ViewHolder {
		private TextView rowName;
		private TextView artistName;
		private TextView itemValue;
		private ImageButton folderButton;
		private ProgressBar progressBar;
		private CheckBox checkBox;
		private ImageButton contextMenuButton;
		private ImageView browseIntoArrow;
		private LinearLayout background;
	}

	/**
	 * Called with the row's position when its context menu button is tapped; the return value is
	 * not used here.
	 */
	public interface PopupMenuCallbacks {
		public boolean onMenuItemClick(int position);
	}

	/**
	 * Called once per drop with one-based positions: an array holding the start slot, and the slot
	 * the entry ended in.
	 */
	public interface PlaylistCallbacks {
		public boolean onMovePlaylistItems(int[] entryIds, int toPosition);
	}

	public ContentBrowseAdapter(Context context, int resource, List<BrowseRowEntry> objects, PopupMenuCallbacks callbacks, PlaylistCallbacks playlistcallbacks) {
		super(context, resource, objects);
		_context = context;
		_items = objects;
		_callbacks = callbacks;
		_listResourceId = resource;
		_playlistCallbacks = playlistcallbacks;
		// One listener is shared by every row, so its fields (dragged entry, indices, hidden view)
		// carry one drag across all the rows it passes over.
		_itemDragListener = new ItemDragListener(_context, this, objects);
	}

	@Override
	public int getCount() {
		return _items.size();
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(final int currentPosition, View convertView, ViewGroup parent) {

		// assign the view we are converting to a local variable
		View view = convertView;
		final ViewHolder holder;

		// The entry is read before any view work, so currentPosition must be inside the list.
		final BrowseRowEntry currentRow = _items.get(currentPosition);

		// No recycled view: inflate the layout that matches the list type and cache its children
		// in a new holder.
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (_listResourceId == R.layout.gridview) {
				view = inflater.inflate(R.layout.row_gridview, null);
			} else {
				view = inflater.inflate(R.layout.row_browse, null);
			}
			// construct the view holder object
			holder = new ViewHolder();
			holder.rowName = view.findViewById(R.id.name_text_view);
			holder.artistName = view.findViewById(R.id.artist_text_view);
			holder.itemValue = view.findViewById(R.id.item_value_text);
			holder.folderButton = view.findViewById(R.id.folder_button);
			holder.progressBar = view.findViewById(R.id.browse_progress_bar);
			holder.checkBox = view.findViewById(R.id.browse_checkbox);
			holder.contextMenuButton = view.findViewById(R.id.context_menu_button);
			holder.browseIntoArrow = view.findViewById(R.id.browse_arrow);
			holder.background = view.findViewById(R.id.row_item_parent);
			holder.rowName.setSelected(true);
			holder.itemValue.setSelected(true);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		// The position is stored as a String. ItemDragListener.onDrag reads it back with
		// Integer.parseInt to find the row's entry, so a recycled view gets its new position.
		holder.folderButton.setTag(Integer.toString(currentPosition));

		// A null entry leaves the row as inflated or recycled, with only its position tag updated.
		if (currentRow == null) {
	        return view;
		}
		//Different format for headding row
		if (currentRow.isHeader()) {
			holder.rowName.setTextSize(12);
			holder.rowName.setPadding(0, 10, 0, 10);
			holder.background.setBackgroundResource(R.color.transparent);
			holder.rowName.setSingleLine(false);
		} else if (_listResourceId != R.layout.gridview) {
			holder.rowName.setTextSize(18);
			holder.rowName.setPadding(0, 22, 0, 22);
			holder.background.setBackgroundColor(ContextCompat.getColor(_context, R.color.transparent));
			holder.rowName.setSingleLine(true);
		}

		// Clear the icon first, since a recycled row still carries the last row's image; rows that
		// match no icon case and have no cached album art stay blank.
		holder.folderButton.setImageResource(R.color.transparent);
		holder.folderButton.setBackgroundResource(R.color.transparent);
		holder.folderButton.setScaleType(ScaleType.CENTER);

		// The arrow is shown for browsable rows, but a context menu hides it again further down.
		if (holder.browseIntoArrow != null) {
			if (currentRow.isBrowsable()) {
				holder.browseIntoArrow.setVisibility(View.VISIBLE);
			} else
				holder.browseIntoArrow.setVisibility(View.GONE);
		}
		if (holder.itemValue != null)
			holder.itemValue.setVisibility(View.GONE);

		// if the item is being edited currently (is "dirty"), show a progressbar and do
		// not show any text
		if (currentRow.get_dirty()) {
			holder.rowName.setText("");
			holder.artistName.setText("");
			holder.progressBar.setVisibility(View.VISIBLE);
			if (holder.checkBox != null)
				holder.checkBox.setVisibility(View.GONE);
			return view;
		}

		if (holder.progressBar != null)
			holder.progressBar.setVisibility(View.GONE);
		holder.rowName.setText(currentRow.get_name());

		// Every non-dirty row needs media data with a non-null artist; an empty artist removes the
		// second line.
		if (!currentRow.get_mediaData().get_artist().isEmpty()) {
			holder.artistName.setText(currentRow.get_mediaData().get_artist());
			holder.artistName.setVisibility(View.VISIBLE);
		} else {
			holder.artistName.setText("");
			holder.artistName.setVisibility(View.GONE);
		}

		// A new listener is set on each bind, so a recycled button reports the position of the row
		// it now shows.
		if (holder.contextMenuButton != null) {
			if (currentRow.hasContextMenu()) {
				holder.contextMenuButton.setVisibility(View.VISIBLE);
				holder.browseIntoArrow.setVisibility(View.GONE);
				holder.contextMenuButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						_callbacks.onMenuItemClick(currentPosition);
					}
				});
			} else {
				holder.contextMenuButton.setVisibility(View.GONE);
			}
		}

		String currentValueText = "";

		// Text-like edit types show their value right-aligned, the checkbox type returns with only
		// the box, and the radio type shows the title of the selected choice.
		switch (currentRow.get_editType()) {
		case eEditTypeNumber:
		case eEditTypeString:
		case eEditTypeIPAddress:
		case eEditTypePassword:
		case eEditTypeTime:
		case eEditTypeSlider:
			if (holder.itemValue != null) {
				holder.itemValue.setVisibility(View.VISIBLE);
				holder.itemValue.setGravity(Gravity.END);
				holder.itemValue.setText(currentRow.get_editData());
			}
			holder.folderButton.setVisibility(View.VISIBLE);
			if (holder.checkBox != null)
				holder.checkBox.setVisibility(View.GONE);
			break;
		case eEditTypeCheckBox:
			// Checked only when the edit data is exactly "1"; any other text, including empty,
			// leaves the box unchecked.
			holder.checkBox.setChecked(currentRow.get_editData().contentEquals("1"));
			holder.checkBox.setVisibility(View.VISIBLE);
			holder.folderButton.setVisibility(View.GONE);
			return view;
		case eEditTypeRadioBox:
			if (holder.itemValue != null) {
				holder.itemValue.setVisibility(View.VISIBLE);
				// Scans every choice and keeps the title of the last one whose value equals the
				// selected key. For choices "0"→"Off" and "1"→"On" with "1" selected the text is
				// "On"; with no match it stays empty.
				EnumValueVector editValues = currentRow.get_editEnum().get_values();
				int editValuesSize = (int) editValues.size();
				String selectedValueKey = currentRow.get_editEnum().get_selected();
				for (int i = 0; i < editValuesSize; i++) {
					if (editValues.get(i).get_value().compareTo(selectedValueKey) == 0) {
						currentValueText = editValues.get(i).get_title();
					}
				}
				holder.itemValue.setText(currentValueText);
			}
			holder.folderButton.setVisibility(View.VISIBLE);
			if (holder.checkBox != null)
				holder.checkBox.setVisibility(View.GONE);
			break;
		default:
			holder.folderButton.setVisibility(View.VISIBLE);
			if (holder.checkBox != null)
				holder.checkBox.setVisibility(View.GONE);
			break;
		}

		// TODO: don't do this in getView!!
		adjustItemValue(holder.rowName, holder.itemValue, view);

		// Only browsable or playable rows show the folder button; all other rows hide it.
		if (currentRow.isBrowsable() || currentRow.isPlayable()) {
			if (holder.checkBox != null)
				holder.checkBox.setVisibility(View.GONE);
			// Known icon kinds map to fixed drawables; every other kind falls through to album art
			// or a generic play or folder image.
			switch (currentRow.get_itemIcon()) {
			case eItemIconCheckbox:
				holder.folderButton.setImageResource(android.R.drawable.checkbox_on_background);
				break;
			case eItemIconUPNP:
				holder.folderButton.setImageResource(R.drawable.ic_browse_server);
				break;
			case eItemIconSpotify:
				holder.folderButton.setImageResource(R.drawable.ic_browse_spotify);
				break;
			case eItemIconUSB:
				holder.folderButton.setImageResource(R.drawable.ic_browse_usb);
				break;
			case eItemIconBluetooth:
				holder.folderButton.setImageResource(R.drawable.ic_browse_bluetooth);
				break;
			case eItemIconAirPlay:
				holder.folderButton.setImageResource(R.drawable.ic_browse_airplay);
				break;
			case eItemIconFavorites:
				holder.folderButton.setImageResource(R.drawable.ic_browse_favorites);
				break;
			case eItemIconIPod:
				holder.folderButton.setImageResource(R.drawable.ic_browse_ipod);
				break;
			case eItemIconSirius:
				holder.folderButton.setImageResource(R.drawable.ic_browse_siriusxm);
				break;
			case eItemIconPandora:
				holder.folderButton.setImageResource(R.drawable.ic_browse_pandora);
				break;
			case eItemIconRhapsody:
				holder.folderButton.setImageResource(R.drawable.ic_browse_rhapsody);
				break;
			case eItemIconTuneIn:
				holder.folderButton.setImageResource(R.drawable.ic_browse_tunein);
				break;
			case eItemIconTidal:
				holder.folderButton.setImageResource(R.drawable.ic_browse_tidal);
				break;
			case eItemIconLineIn:
				holder.folderButton.setImageResource(R.drawable.ic_browse_linein);
				break;
			case eItemIconSettings:
				holder.folderButton.setImageResource(R.drawable.ic_browse_settings);
				break;
			case eItemIconMultiroom:
				holder.folderButton.setImageResource(R.drawable.ic_browse_suegrouping);
				break;
			case eItemIconRecentlyPlayed:
				holder.folderButton.setImageResource(R.drawable.ic_browse_recentlyplayed);
				break;
			case eItemIconCDRom:
				holder.folderButton.setImageResource(R.drawable.ic_browse_cdrom);
				break;
			case eItemIconIRadio:
				holder.folderButton.setImageResource(R.drawable.ic_browse_iradio);
				break;
            case eItemIconFolder:
                holder.folderButton.setImageResource(R.drawable.ic_browse_allfiles);
                break;
			case eItemIconPlaylists:
				holder.folderButton.setImageResource(R.drawable.ic_browse_playlist);
				break;
			case eItemIconAirable:
				holder.folderButton.setImageResource(R.drawable.ic_browse_airable);
				break;
			case eItemIconBBCInternetRadio:
				holder.folderButton.setImageResource(R.drawable.ic_browse_bbcinternetradio);
				break;
			case eItemIconCategories:
				holder.folderButton.setImageResource(R.drawable.ic_browse_categories);
				break;
			case eItemIconCBSInternetRadio:
				holder.folderButton.setImageResource(R.drawable.ic_browse_cbsinternetradio);
				break;
			case eItemIconGDIInternetRadio:
				holder.folderButton.setImageResource(R.drawable.ic_browse_gdiinternetradio);
				break;
			case eItemIconSCInternetRadio:
				holder.folderButton.setImageResource(R.drawable.ic_browse_shoutcast);
				break;
			case eItemIconL365InternetRadio:
				holder.folderButton.setImageResource(R.drawable.ic_browse_live365);
				break;
			case eItemIconIHeartRadio:
				holder.folderButton.setImageResource(R.drawable.ic_browse_iheartradio);
				break;
			case eItemIconMediaPlayer:
				holder.folderButton.setImageResource(R.drawable.ic_browse_mediaplayer);
				break;
			case eItemIconNPRInternetRadio:
				holder.folderButton.setImageResource(R.drawable.ic_browse_nprinternetradio);
				break;
			case eItemIconOnDemand:
				holder.folderButton.setImageResource(R.drawable.ic_browse_ondemand);
				break;
			case eItemIconServices:
				holder.folderButton.setImageResource(R.drawable.ic_browse_services);
				break;
			case eItemIconEqualization:
				holder.folderButton.setImageResource(R.drawable.ic_browse_equalization);
				break;
			case eItemIconAlarmEnabled:
				holder.folderButton.setImageResource(R.drawable.ic_browse_alarm);
				break;
			case eItemIconAlarmDisabled:
				holder.folderButton.setImageResource(R.drawable.ic_browse_alarm_disabled);
				break;
			case eItemIconAlarmModify:
				holder.folderButton.setImageResource(R.drawable.ic_browse_alarm_modify);
				break;
			case eItemIconPodcasts:
				holder.folderButton.setImageResource(R.drawable.ic_browse_podcasts);
				break;
			case eItemIconSleepSounds:
				holder.folderButton.setImageResource(R.drawable.ic_browse_sleepsounds);
				break;
			case eItemIconCalmRadio:
				holder.folderButton.setImageResource(R.drawable.ic_browse_calmradio);
				break;
			case eItemIconAmazonMusic:
				holder.folderButton.setImageResource(R.drawable.ic_browse_amazonmusic);
				break;
			// Album art is looked up by URI only in the memory cache of the two known activity
			// types; a cache miss or another context type leaves the transparent image from the
			// reset above.
			default:
				holder.folderButton.setBackgroundResource(R.color.transparent);
				holder.folderButton.setScaleType(ScaleType.FIT_CENTER);
				if (!currentRow.get_dirty())
					holder.folderButton.setVisibility(View.VISIBLE);

				if (currentRow.get_mediaData().get_albumArtUri() != null && !currentRow.get_mediaData().get_albumArtUri().isEmpty()) {
					Bitmap albumArt = null;
					if (_context instanceof ContentBrowseActivity)
						albumArt = ((ContentBrowseActivity) _context).getBitmapFromMemCache(currentRow.get_mediaData().get_albumArtUri());
					else if (_context instanceof ContextMenuActivity)
						albumArt = ((ContextMenuActivity) _context).getBitmapFromMemCache(currentRow.get_mediaData().get_albumArtUri());

					if (albumArt != null)
						holder.folderButton.setImageBitmap(albumArt);
				}
				else {
					// No album art URI: playable rows show a play icon, other rows a centered
					// folder icon.
					if (currentRow.isPlayable()) {
						holder.folderButton.setImageResource(R.drawable.ic_av_play);
                    }
					else {
						holder.folderButton.setScaleType(ScaleType.CENTER);
						holder.folderButton.setImageResource(R.drawable.ic_browse_folder);
					}
				}
			}
			holder.folderButton.setVisibility(View.VISIBLE);
		} else {
			holder.folderButton.setVisibility(View.GONE);
		}
		// Disabled rows are dimmed to 45% opacity, and alpha is set back to full otherwise because
		// the view may be recycled.
		if (currentRow.isDisabled()) {
			view.setAlpha(0.45f);
		} else
			view.setAlpha(1.0f);

		// Set the drag listener for the item.
		view.setOnDragListener(_itemDragListener);

		return view;
	}

	/**
	 * Hides the previously tracked bar, then tracks and shows the given one. It touches the views
	 * directly, so it must run on the UI thread, and a null argument throws when it is made
	 * visible.
	 */
	public void changeProgressBar(ProgressBar progressBar) {
		if (_currentProgress != null && _currentProgress.getVisibility() != View.GONE)
			_currentProgress.setVisibility(View.GONE);
		_currentProgress = progressBar;
		_currentProgress.setVisibility(View.VISIBLE);
	}

	// Set the visibility of the local progressBar.
	public void setProgressBarVisibility(final int visibility) {
		// Posts to the main looper, so it can be called from any thread. _currentProgress is read
		// when the runnable runs, so a later changeProgressBar call before then redirects it to
		// the new bar.
		if (_currentProgress != null) {
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
                public void run() {
                    _currentProgress.setVisibility(visibility);
                }
            });
		}
	}

	// Store the current PlayState
	public void setPlayState(PlayState playState) {
		this._currentPlayState = playState;
	}

	// Perform the 'start' of dragging for this object.
	public void startDrag(View view, int position, View anchorView) {

		// Instantiates the drag shadow builder.
		DeviceDragShadowBuilder shadowBuilder = new DeviceDragShadowBuilder(anchorView);

		// Start the drag
		view.startDrag(null, // data to be dragged
			shadowBuilder, // drag shadow builder
			_items.get(position), // local data about the drag and drop operation
			0);
	}

	/**
	 * Draws the anchor view itself as the shadow, with the superclass's size and touch point,
	 * which is the view's size and center.
	 */
	class DeviceDragShadowBuilder extends View.DragShadowBuilder {
		// Creates a new drag shadow builder
		public DeviceDragShadowBuilder(View v) {
			super(v);
		}

		// Creates a drawn representation of the drag shadow
		@Override
		public void onDrawShadow(Canvas canvas) {
			super.onDrawShadow(canvas);
		}

		// Populates the drag shadow metrics properties
		@Override
		public void onProvideShadowMetrics(Point size, Point touch) {
			super.onProvideShadowMetrics(size, touch);
			touch.set(touch.x, touch.y);
		}
	}

	/**
	 * Attached to each fully bound row, so every such row gets the drag events and maps itself to
	 * its entry through the position tag on its folder button.
	 */
	class ItemDragListener implements View.OnDragListener {
		private static final String	TAG	= "ItemDragListener";
		private Context				_context;
		private List<BrowseRowEntry> _itemList;
		/**
		 * _targetItem is the dragged entry, _startIndex the slot where it started, _lastIndex the
		 * slot it holds now, and _lastView the row currently hidden to mark that slot.
		 */
		private BrowseRowEntry		_targetItem;
		private int					_lastIndex, _startIndex;
		private View				_lastView;
		private ContentBrowseAdapter _adapter;

		@Override

		public boolean onDrag(View view, DragEvent event) {
			boolean dragResult;
			Log.d(TAG, "_listDevices size = " + _itemList.size());

			int action = event.getAction();
			// The row's parent is taken as a ListView, and its count bounds both the row index and
			// the dragged entry's index.
			ListView listView = (ListView) view.getParent();
			View dragTarget = view.findViewById(R.id.folder_button);
			String index = (String) dragTarget.getTag();
			int dragIndex = Integer.parseInt(index);
			BrowseRowEntry rowEntry = _itemList.get(dragIndex);
			// This is the entry's index in the whole list, the same count as targetIndex and _lastIndex.
			int listPosition = _itemList.indexOf(rowEntry);
			// A row whose entry index is outside the list's count answers false to every event.
			if (listPosition >= 0 && listPosition < listView.getCount()) {
				switch (action) {
				case DragEvent.ACTION_DRAG_STARTED:
					Log.d(TAG, "ACTION_DRAG_STARTED");
					userAction = true;
					Log.d(TAG, "_refreshtask userAction set to: " + userAction);
					_targetItem = (BrowseRowEntry) event.getLocalState();
					int targetIndex = _itemList.indexOf(_targetItem);

					if (targetIndex >= 0 && targetIndex < listView.getCount()) {
						_lastIndex = targetIndex;
						_startIndex = targetIndex;
						// At start only the row holding the dragged entry hides itself, leaving a
						// gap where the entry sits.
						if (listPosition == targetIndex) {
							_lastView = view;
							view.setVisibility(View.INVISIBLE);
						}
						dragResult = true;
					} else
						dragResult = false;
					break;
				case DragEvent.ACTION_DRAG_LOCATION:
					Log.d(TAG, "ACTION_DRAG_LOCATION");
					dragResult = false;
					break;
				case DragEvent.ACTION_DRAG_ENTERED:
					Log.d(TAG, "ACTION_DRAG_ENTERED");
					// No accepted drag start has been seen by this listener, so the event is
					// ignored.
					if (_targetItem == null) {
						dragResult = false;
						break;
					}
					// Entering the row that already holds the dragged entry changes nothing.
					if (listPosition == _lastIndex) {
						dragResult = false;
						break;
					}
					// Swap the entry shown here into the dragged entry's old slot and put the
					// dragged entry here. With A0 A1 D A3 A4, dragging D into row 3 gives A0 A1 A3
					// D A4, and then into row 4 gives A0 A1 A3 A4 D, so repeated swaps shift rows
					// along.
					_itemList.set(_lastIndex, rowEntry);
					_itemList.set(listPosition, _targetItem);
					_lastIndex = listPosition;
					// The gap moves to this row, and the row that held it before is shown again.
					view.setVisibility(View.INVISIBLE);
					// _lastView is null when the dragged row took no drag start, as a checkbox row,
					// which gets no drag listener.
					if (_lastView != null)
						_lastView.setVisibility(View.VISIBLE);
					_lastView = view;
					// Redraw so every row shows its entry after the swap.
					_adapter.notifyDataSetChanged();
					dragResult = true;
					break;
				case DragEvent.ACTION_DRAG_EXITED:
					Log.d(TAG, "ACTION_DRAG_EXITED");
					dragResult = true;
					break;
				case DragEvent.ACTION_DROP:
					Log.d(TAG, "ACTION_DROP");
					// The list is already reordered, so the drop only reports the move, converting
					// zero-based slots to one-based. A drag from slot 2 ending in slot 4 sends {3}
					// and 5.
					int[] positions = new int[1];
					positions[0] = _startIndex + 1;
					_playlistCallbacks.onMovePlaylistItems(positions, _lastIndex + 1);
					view.setVisibility(View.VISIBLE);
					dragResult = true;
					break;
				// The system sends this to every view that returned true on ACTION_DRAG_STARTED,
				// so each of those rows clears the shared state and makes itself visible.
				case DragEvent.ACTION_DRAG_ENDED:
					Log.d(TAG, "ACTION_DRAG_ENDED event.getResult() = " + event.getResult());
					// A drag let go outside the rows had no drop, so every row is shown again here.
					userAction = false;
					view.setVisibility(View.VISIBLE);
					_lastView = null;
					dragResult = true;
					break;
				default:
					dragResult = false;
				}
			} else
				dragResult = false;
			return dragResult;
		}

		// Constructor
		public ItemDragListener(Context context, ContentBrowseAdapter adapter, List<BrowseRowEntry> browselist) {
			_context = context;
			_itemList = browselist;
			_adapter = adapter;
		}
	}

	/**
	 * Measures the title and the value container with no size limits. If together they are wider
	 * than the display and the value is nonzero and wider than the title, the container is capped
	 * at half the display and its text is left-aligned. Otherwise it wraps its content. For a 1080
	 * px display, a 300 px title and a 900 px value, 1200 exceeds 1080, so the container becomes
	 * 540 px. Both row layouts must contain container_context_menu_item_value.
	 */
	private void adjustItemValue(TextView titleHolder, TextView valueHolder, View view) {
		RelativeLayout container = view.findViewById(R.id.container_context_menu_item_value);
		int titleWidth, valueWidth, displayWidth;

		//Calculate size of signle elements
		titleHolder.measure(0, 0);
		container.measure(0, 0);
		titleWidth = titleHolder.getMeasuredWidth();
		valueWidth = container.getMeasuredWidth();
		displayWidth = getDisplayWidth();

		//adjust value container width
		if(titleWidth + valueWidth > displayWidth && valueWidth != 0 && valueWidth > titleWidth) {
			container.getLayoutParams().width = displayWidth / 2;
			valueHolder.setGravity(Gravity.START);
		}
		else
			container.getLayoutParams().width = RelativeLayout.LayoutParams.WRAP_CONTENT;
	}

	/**
	 * Width in pixels of the default display, from the window manager.
	 */
	private int getDisplayWidth() {
		Display display = ((WindowManager)(getContext().getSystemService(Context.WINDOW_SERVICE))).getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		return size.x;
	}

	/**
	 * True from an accepted drag start until a drag end reaches a listening row; being static, it
	 * can be read without an adapter instance.
	 */
	public static boolean isUserAction() {
		return userAction;
	}
}
