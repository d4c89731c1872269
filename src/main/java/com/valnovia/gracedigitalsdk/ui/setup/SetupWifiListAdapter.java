/*
 * Shows each WifiDetails as a one-line text row with its SSID. Row taps are passed up to a
 * ListItemClickListener with the row's position and the tapped view's id. The list is held by
 * reference, not copied, so changes made through clearItems or by the list's owner show up here
 * once the caller notifies the adapter.
 */
package com.valnovia.gracedigitalsdk.ui.setup;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

public class SetupWifiListAdapter extends RecyclerView.Adapter<SetupWifiListAdapter.SetupViewHolder> {

    // Define the listener interface
    public interface ListItemClickListener {
        void clickItem(int clickedItemIndex, int viewId);
    }

    public class SetupViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        // each data item is just a string in this case
        public TextView mTextView;
        public SetupViewHolder(TextView v) {
            super(v);
            mTextView = v;
            mTextView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Triggers click upwards to the adapter on click
            mListItemClickListener.clickItem(getAdapterPosition(), v.getId());
        }
    }

    private ListItemClickListener mListItemClickListener;
    private List<WifiDetails> mWifiList;

    public SetupWifiListAdapter(ListItemClickListener listItemClickListener, List<WifiDetails> wifiList) {
        mListItemClickListener = listItemClickListener;
        mWifiList = wifiList;
    }

    /**
     * Neither this nor clearItems calls a notify method, so the caller must call
     * notifyDataSetChanged afterwards.
     */
    public void setWifiList(List<WifiDetails> wifiList){
        mWifiList = wifiList;
    }

    /**
     * Clears the shared list in place, so the list the owner passed in is emptied too.
     */
    public void clearItems() { mWifiList.clear(); }

    @Override
    public SetupViewHolder onCreateViewHolder(ViewGroup parent,  int viewType) {
        // create a new view
        TextView v = (TextView) LayoutInflater.from(parent.getContext())
                .inflate(android.R.layout.simple_list_item_1, parent, false);

        return new SetupViewHolder(v);
    }

    @Override
    public void onBindViewHolder(SetupViewHolder holder, int position) {
        WifiDetails wifi = mWifiList.get(position);
        holder.mTextView.setText(wifi.getSsid());
    }

    @Override
    public int getItemCount() {
        return mWifiList.size();
    }
}
