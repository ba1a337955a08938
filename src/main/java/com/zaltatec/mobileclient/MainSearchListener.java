package com.zaltatec.mobileclient;

import androidx.appcompat.widget.SearchView;

/**
 * Applies the search text to the lock list and to the open lock's device list, whichever exist.
 */
class MainSearchListener implements SearchView.OnQueryTextListener {
    final MainActivity activity;

    MainSearchListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // false lets SearchView do its default submit handling.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Both lists are filtered on every text change; a list that has not been created is
        // skipped.
        if (this.activity.lockListFragment != null) {
            this.activity.lockListFragment.filterLocks(newText);
        }
        if (this.activity.lockDetailFragment != null) {
            this.activity.lockDetailFragment.filterDevices(newText);
        }
        return false;
    }
}
