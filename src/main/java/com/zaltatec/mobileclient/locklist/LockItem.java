package com.zaltatec.mobileclient.locklist;

import com.zaltatec.mobileclient.model.LockModel;

/**
 * Lock view item.
 */
public class LockItem extends ListItem {

    private LockModel lock;

    public LockItem(LockModel lock){
        this.lock = lock;
    }

    // view type of lock items
    @Override
    public int getViewType(){
        // Distinct from HeaderItem's 1, so this value alone tells the two item kinds apart.
        return 0;
    }

    public LockModel getLock(){
        return lock;
    }
}
