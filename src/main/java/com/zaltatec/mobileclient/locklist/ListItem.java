package com.zaltatec.mobileclient.locklist;

/**
 * Base class for lock and header items of the lock list.
 */
public abstract class ListItem {
    /**
     * Each subclass returns a fixed value: LockItem 0, HeaderItem 1.
     */
    public abstract int getViewType();
}
