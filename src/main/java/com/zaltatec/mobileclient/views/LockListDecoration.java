/*
 * Draws the swipe callback's current graphics on every RecyclerView draw pass; onDraw paints
 * beneath the rows, so the swipe background appears behind the moving item.
 */
package com.zaltatec.mobileclient.views;

import android.graphics.Canvas;

import androidx.recyclerview.widget.RecyclerView;

class LockListDecoration extends RecyclerView.ItemDecoration {
  final SwipeCallback callback;
  final LockListFragment fragment;
  LockListDecoration(final LockListFragment fragment, final SwipeCallback callback) {
    super();
    this.fragment = fragment;
    this.callback = callback;
  }
  @Override
  public void onDraw(Canvas c,RecyclerView parent, RecyclerView.State state) {
    this.callback.drawCurrent(c);
  }
}
