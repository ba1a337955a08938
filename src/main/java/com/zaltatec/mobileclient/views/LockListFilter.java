/*
 * Filters the adapter's rows by a query. performFiltering builds a new list from allItems, and
 * publishResults writes it into the adapter's visible list and refreshes it.
 */
package com.zaltatec.mobileclient.views;

import android.widget.Filter;

import com.zaltatec.mobileclient.R;
import com.zaltatec.mobileclient.model.LockModel;
import com.zaltatec.mobileclient.locklist.HeaderItem;
import com.zaltatec.mobileclient.locklist.ListItem;
import com.zaltatec.mobileclient.locklist.LockItem;

import java.util.ArrayList;
import java.util.List;

class LockListFilter extends Filter {
  final LockListAdapter adapter;
  LockListFilter(LockListAdapter adapter) {
    super();
    this.adapter = adapter;
  }

  @Override
  protected FilterResults performFiltering(CharSequence charSequence) {
    FilterResults results = new FilterResults();
    List<ListItem> filterList = new ArrayList<>();
    // A null or empty query restores every row, headers included.
    if (charSequence == null || charSequence.length() == 0) {
      filterList.addAll(adapter.allItems);
    } else {
      // The query is lowercased and trimmed. Only lock rows are tested, so headers drop out of
      // search results.
      String filterPattern = charSequence.toString().toLowerCase().trim();
      for (ListItem item : this.adapter.allItems) {
        if(item.getViewType() == 0) {
          LockModel lock = ((LockItem) item).getLock();
          if (lock.matchesQuery(filterPattern)) {
            filterList.add(item);
          }
        }
      }
    }

    results.values = filterList;
    return results;
  }

  @Override
  protected void publishResults(CharSequence charSequence, FilterResults results) {
    adapter.items.clear();
    // A non-empty query adds a search-results header above the matches. Example: query "door" with
    // two matches gives three rows.
    if (charSequence != null && charSequence.length() > 0)
      adapter.items.add(new HeaderItem(adapter.app.getString(R.string.search_results)));
    adapter.items.addAll((List<ListItem>) results.values);
    adapter.notifyDataSetChanged();
  }
}
