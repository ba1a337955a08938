package com.zaltatec.mobileclient;

import androidx.appcompat.widget.SearchView;

import com.zaltatec.mobileclient.views.LockListFragment;

/**
 * Applies the search text to whichever of the lock and property lists exist.
 */
class MainSearchListener implements SearchView.OnQueryTextListener {
    final MainActivity activity;

    MainSearchListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // androidx.appcompat.widget.SearchView.OnQueryTextListener
    public boolean onQueryTextSubmit(String str) {
        // false lets SearchView do its default submit handling.
        return false;
    }

    @Override // androidx.appcompat.widget.SearchView.OnQueryTextListener
    public boolean onQueryTextChange(String str) {
        // Both lists are filtered on every text change; a list that has not been created is
        // skipped.
        LockListFragment lockListFragment = this.activity.lockListFragment;
        if (lockListFragment != null) {
            lockListFragment.filterLocks(str);
        }
        if (this.activity.propertyListFragment != null) {
            this.activity.propertyListFragment.filterDevices(str);
        }
        return false;
    }
}
