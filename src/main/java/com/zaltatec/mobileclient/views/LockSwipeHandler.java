/*
 * Turns a swipe on a list row into a connection toggle. A connection in progress is disconnected.
 * Otherwise the activity is asked to connect, with its own isConnecting value as the second flag.
 */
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
  public void onSwiped(int position) {
    LockModel lock = ((LockItem) fragment.adapter.getItems().get(position)).getLock();
    if(lock.getConnection().isConnecting()){
      lock.disconnect();
    } else {
      fragment.listener.connectLock(lock, fragment.listener.isConnecting());
    }
  }
}
