/*
 * Shows browse rows in a ListFragment through ContentBrowseAdapter, and a long press starts a drag
 * to reorder them. The fragment copies the entries given to newInstance into its own list, and the
 * adapter and its drag listener work on that same list. Row taps go to the
 * ClickableListViewParent. The hosting activity must also implement the adapter's menu and
 * playlist callbacks, because onCreate casts it to both.
 */
package com.valnovia.gracedigitalsdk.ui.contentbrowsing;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.valnovia.gracedigitalsdk.R;
import com.valnovia.gracedigitalsdk.data.BrowseRowEntry;

import java.util.ArrayList;
import java.util.List;

public class ContentBrowseFragment extends ListFragment {
	/**
	 * Final, so the adapter's reference to it stays valid; getItemList hands out this same list.
	 */
	private final List<BrowseRowEntry> _items = new ArrayList<BrowseRowEntry>();
	private ContentBrowseAdapter _adapter;

	private TextView _emptyText;

	public interface ClickableListViewParent {
		public void onListItemClick(ListView l, View v, int position, long id);
	}

	private ClickableListViewParent _parent;

	/**
	 * The parent set here is replaced by the attached activity in onAttach, which runs after the
	 * fragment is added.
	 */
	public static final ContentBrowseFragment newInstance(ClickableListViewParent parent, List<BrowseRowEntry> items) {
		ContentBrowseFragment contentBrowseFragment = new ContentBrowseFragment();
		contentBrowseFragment._parent = parent;
		contentBrowseFragment._items.addAll(items);
		return contentBrowseFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The hosting activity takes the rows' menu taps and the moves of a drag. stream_list_view
		// is not the grid layout, so rows use row_browse.
		_adapter = new ContentBrowseAdapter(getActivity(), R.layout.stream_list_view, _items, (ContentBrowseAdapter.PopupMenuCallbacks) getActivity(), (ContentBrowseAdapter.PlaylistCallbacks) getActivity());
		setListAdapter(_adapter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.stream_list_view, container, false);
		// Kept for showEmptyText, which therefore works only after this view has been created.
		_emptyText = view.findViewById(R.id.empty);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// A long press starts reordering the row by drag.
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View row, int position, long id) {
				// The long-pressed row serves as both the drag source and the shadow image.
				_adapter.startDrag(row, position, row);
				// Returning true consumes the long press, so it does not also count as a click.
				return true;
			}
		});
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A fragment the system recreates has no parent from newInstance.
		_parent = (ClickableListViewParent) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		_parent.onListItemClick(l, v, position, id);
	}

	public ContentBrowseAdapter getBrowseAdapter() {
		return _adapter;
	}

	/**
	 * The live list behind the adapter; callers that change it must call notifyDataSetChanged on
	 * getBrowseAdapter to redraw the rows.
	 */
	public List<BrowseRowEntry> getItemList() {
		return _items;
	}

	public void showEmptyText(boolean show) {
		if (show)
			_emptyText.setVisibility(View.VISIBLE);
		else
			_emptyText.setVisibility(View.GONE);
	}
}
