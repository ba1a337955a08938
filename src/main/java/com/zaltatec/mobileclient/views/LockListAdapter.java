/*
 * Binds a mixed list of header rows and lock rows to a RecyclerView, and supports text filtering
 * through LockListFilter. setItems keeps the visible list and a full copy, and the filter rebuilds
 * the visible list from that copy. Lock rows subscribe to their lock's connection state, so the
 * status text, lock icon and connect button follow changes. Each rebind swaps the old subscription
 * for a new one. View type 0 is a lock row and 1 is a header row.
 */
package com.zaltatec.mobileclient.views;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.recyclerview.widget.RecyclerView;

import com.zaltatec.mobileclient.R;
import com.zaltatec.mobileclient.model.LockModel;
import com.zaltatec.mobileclient.model.Logger;
import com.zaltatec.mobileclient.model.MobileKey;
import com.zaltatec.mobileclient.model.ZaltatecConnection.ConnectionState;
import com.zaltatec.mobileclient.locklist.HeaderItem;
import com.zaltatec.mobileclient.locklist.ListItem;
import com.zaltatec.mobileclient.locklist.LockItem;

import java.util.ArrayList;
import java.util.List;

class LockListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {
  MobileKey app;
  private LockListFragment fragment;
  /**
   * Created with this adapter; it writes its results straight into items.
   */
  private Filter filter = new LockListFilter(this);
  /**
   * Rows currently shown; the filter clears and refills this list in place.
   */
  List<ListItem> items = new ArrayList<>();
  /**
   * Unfiltered copy taken in setItems; every filter pass starts from it.
   */
  List<ListItem> allItems = new ArrayList<>();
  public LockListAdapter(LockListFragment fragment) {
    super();
    this.fragment = fragment;
    app = (MobileKey) fragment.getActivity().getApplication();
  }

  /**
   * Maps a state to the icon and button: OFFLINE gives red, CONNECTED gives green, and anything
   * else, null included, gives yellow. The button is grey and unclickable for null, OFFLINE,
   * DISCONNECTED, UNKNOWN and EXITING. Otherwise it is orange and clickable. Null is tested first
   * so the equals calls never run on null.
   */
  private void updateLockStatus(LockViewHolder holder, ConnectionState state) {
    Logger.debug("LockListAdapter", "state " + state);
    if (state == ConnectionState.OFFLINE) {
      holder.statusImage.setImageResource(R.drawable.red_lock);
    } else if (state == ConnectionState.CONNECTED) {
      holder.statusImage.setImageResource(R.drawable.green_lock);
    } else {
      holder.statusImage.setImageResource(R.drawable.yellow_lock);
    }
    if (state == null || state == ConnectionState.OFFLINE || state.equals(ConnectionState.DISCONNECTED) || state.equals(ConnectionState.UNKNOWN) || state.equals(ConnectionState.EXITING)) {
      holder.connectButton.setClickable(false);
      holder.connectButton.setImageResource(R.drawable.connect_gray);
      holder.connectButton.setBackgroundResource(android.R.color.transparent);
    } else {
      holder.connectButton.setClickable(true);
      holder.connectButton.setImageResource(R.drawable.connect_orange);
      holder.connectButton.setBackgroundResource(R.drawable.button_background);
    }

  }

  @Override
  public int getItemCount() {
    return items.size();
  }

  /**
   * items becomes the passed list itself and allItems a copy of it. Filter results are written
   * into items, while allItems keeps every row.
   */
  public void setItems(List<ListItem> items) {
    this.items = items;
    this.allItems = new ArrayList<>(this.items);
    this.notifyDataSetChanged();
  }

  @Override
  public int getItemViewType(int position) {
    return items.get(position).getViewType();
  }


  /**
   * Returns null for any view type other than 0 or 1, so every ListItem must report one of these.
   */
  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    RecyclerView.ViewHolder viewHolder = null;
    View v;

    switch (viewType) {
      case 0:
        v = LayoutInflater.from(parent.getContext()).inflate(R.layout.lock_list_item, parent, false);
        viewHolder = new LockViewHolder(v);
        break;
      case 1:
        v = LayoutInflater.from(parent.getContext()).inflate(R.layout.lock_list_header_item, parent, false);
        viewHolder = new HeaderViewHolder(v);
        break;
    }

    return viewHolder;
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    // The type is read from the item; it matches the holder because RecyclerView created the
    // holder for this position's view type.
    if(items.get(position).getViewType() == 0) {
      LockModel lock = ((LockItem) items.get(position))
              .getLock();
      // replace this row's earlier lock status observer
      if (((LockViewHolder) holder).lock != null) {
        ((LockViewHolder) holder).lock.getStateData().removeObserver(((LockViewHolder) holder).stateObserver);
      }
      ((LockViewHolder) holder).lock = lock;
      // if lock is null, then it is the special cell
      // asking the user to add a lock
      if (lock == null) {
        ((LockViewHolder) holder).nameText.setText(app.getResources().getString(R.string.empty_lock_view_title  ));
        ((LockViewHolder) holder).statusText.setText(app.getResources().getString(R.string.empty_lock_view_subtitle ));
        ((LockViewHolder) holder).statusImage.setImageResource(R.drawable.empty_lock_list);
        // The placeholder row clears click handlers left over from a recycled lock row.
        holder.itemView.setOnClickListener(null);
        ((LockViewHolder) holder).connectButton.setOnClickListener(null);

      } else {
        ((LockViewHolder) holder).nameText.setText(lock.getName());
        ((LockViewHolder) holder).statusText.setText(lock.getConnection().getStateString());
        // Applies the current state right away so the row is correct before the observer fires.
        updateLockStatus(((LockViewHolder) holder), lock.getStateData().getValue());
        ((LockViewHolder) holder).stateObserver = (ConnectionState state) -> {
          ((LockViewHolder) holder).statusText.setText(lock.getConnection().getStateString());
          updateLockStatus(((LockViewHolder)holder), state);
        };
        // Observing with the fragment's view lifecycle owner ends all row subscriptions when the
        // list view is destroyed. The removal above stops a recycled holder from updating for its
        // previous lock.
        lock.getStateData().observe(fragment.getViewLifecycleOwner(), ((LockViewHolder) holder).stateObserver);
        holder.itemView.setOnClickListener(
                v -> fragment.openLock(lock));
        ((LockViewHolder) holder)
                .connectButton.setOnClickListener(
                b -> {
                  // The connect button only cancels: it disconnects while a connection is in
                  // progress and does nothing otherwise.
                  if (lock.getConnection().isConnecting()) {
                    lock.disconnect();
                  }                });
      }
    }else if(items.get(position).getViewType() == 1) {
      final String headerText = ((HeaderItem) items.get(position)).getText();
      // The no-locks header is recognized by matching its text to the string resource and is drawn
      // in the brand color; all other headers are grey.
      if(headerText.equals(app.getResources().getString(R.string.locklist_no_locks_header)))
        ((HeaderViewHolder) holder).headerText.setTextColor(this.app.getResources().getColor(R.color.brand_color));
      else
        ((HeaderViewHolder) holder).headerText.setTextColor(this.app.getResources().getColor(R.color.grey_1));
      ((HeaderViewHolder) holder).headerText.setText(headerText);
    }
  }

  public List<ListItem> getItems() {
    return items;
  }

  @Override
  public Filter getFilter() {
    return filter;
  }



}
