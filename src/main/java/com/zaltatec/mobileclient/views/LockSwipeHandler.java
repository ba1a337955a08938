package com.zaltatec.mobileclient.views;

import com.zaltatec.mobileclient.model.LockModel;
import com.zaltatec.mobileclient.locklist.LockItem;

class LockSwipeHandler extends SwipeListener {
  final LockListFragment fragment;
  LockSwipeHandler(final LockListFragment fragment) {
    super();
    this.fragment = fragment;
  }
  @Override
  public void onSwiped(int swipeDir) {
    LockModel l =  ((LockItem) fragment.adapter.getItems().get(swipeDir)).getLock();
    if(l.getConnection().isConnecting()){
      l.disconnect();
    } else {
      fragment.listener.connectLock(l, fragment.listener.isConnecting());
    }
  }
}
