/*
 * Once a swiped row is held open, waits on the RecyclerView for the next finger-down and then
 * hands over to SwipeCallback's button touch listener, which handles the matching release. It
 * keeps the drawing arguments captured when it was attached, so that listener can redraw the row
 * back at zero offset. Returning false lets the RecyclerView still process every touch.
 */
package com.zaltatec.mobileclient.views;

import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Touch listener set after the swipe is released, waits for the next touch down
 */
class SwipeDownTouchListener implements View.OnTouchListener {
    final SwipeCallback owner;
    final Canvas c;
    final RecyclerView recyclerView;
    final RecyclerView.ViewHolder viewHolder;
    final float dX;
    final float dY;
    final int actionState;
    final boolean isCurrentlyActive;

    SwipeDownTouchListener(SwipeCallback owner, Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                           float dX, float dY, int actionState, boolean isCurrentlyActive) {
        this.owner = owner;
        this.c = c;
        this.recyclerView = recyclerView;
        this.viewHolder = viewHolder;
        this.dX = dX;
        this.dY = dY;
        this.actionState = actionState;
        this.isCurrentlyActive = isCurrentlyActive;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            //touch started, listen for its release over the buttons
            owner.attachButtonTouchListener(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
        // Returning false leaves the touch to the RecyclerView and its ItemTouchHelper.
        return false;
    }
}
