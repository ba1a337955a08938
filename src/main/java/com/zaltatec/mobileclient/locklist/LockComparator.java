package com.zaltatec.mobileclient.locklist;

import com.zaltatec.mobileclient.model.LockModel;
import com.zaltatec.mobileclient.model.ZaltatecConnection;

import java.util.Comparator;

/**
 * Comparing class of lock items for lock list. Items are ordered by
 * online status of the lock and ZaltatecConnection state. Then alphabetical by name
 */
class LockComparator implements Comparator<LockModel> {

    final LockListViewModel viewModel;

    LockComparator(LockListViewModel viewModel) {
        this.viewModel = viewModel;
    }

    /**
     * Online locks sort before offline ones. Next, a CONNECTED connection goes before one that is
     * not. Otherwise names compare case-insensitively. Both locks need a non-null connection and
     * name.
     */
    @Override
    public int compare(final LockModel l1, final LockModel l2) {
        if ((l1.isOnline()) && !l2.isOnline())
            return -1;
        if (!l1.isOnline() && (l2.isOnline()))
            return 1;
        if (l1.getConnection().getState() == ZaltatecConnection.ConnectionState.CONNECTED
                && l2.getConnection().getState() != ZaltatecConnection.ConnectionState.CONNECTED)
            return -1;
        if (l2.getConnection().getState() == ZaltatecConnection.ConnectionState.CONNECTED
                && l1.getConnection().getState() != ZaltatecConnection.ConnectionState.CONNECTED)
            return 1;
        return l1.getName().compareToIgnoreCase(l2.getName());
    }
}
