package com.zaltatec.mobileclient.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.zaltatec.mobileclient.R;
import com.zaltatec.mobileclient.model.LockModel;
import com.zaltatec.mobileclient.model.ZaltatecConnection;

/**
 * Swipe callback for implementing support for swipe where:
 * 1st swipe - swipes without receiving any clicks from buttons, you can just 'cancel' simple swiping
 * 2nd swipe - swipes to position when you can listen to the clicks, without swiping further
 * then listen to swipes until swiped 'enough', where release is listened in order to disable
 * slider again
 */
public class SwipeCallback extends ItemTouchHelper.Callback {
    private RectF buttonRect;
    boolean released = false;
    float buttonWidth;
    /**
     * GONE until a release past buttonWidth sets LEFT_VISIBLE. Every UP seen by the button
     * listener sets it back to GONE.
     */
    SwipeState swipeState = SwipeState.GONE;
    private SwipeListener listener = null;
    private RecyclerView.ViewHolder currentViewHolder = null;
    private Context context;

    SwipeCallback(Context context, SwipeListener listener) {
        this.context = context;

        this.listener = listener;
        buttonWidth = this.context.getResources().getDimensionPixelSize(R.dimen.slider_button_width);
    }

    private void drawButtons(Canvas c, RecyclerView.ViewHolder viewHolder) {
        // The drawn button is 20 px narrower than the drag that opens it. For example, a width of
        // 120 px gives a 100 px button.
        float drawnButtonWidth = buttonWidth - 20;
        View itemView = viewHolder.itemView;
        Paint p = new Paint();
        float buttonHeight = context.getResources().getDimensionPixelSize(R.dimen.slider_button_height);
        // This centres the button vertically: a 200 px row with a 120 px button leaves 40 px above
        // and 40 px below.
        float verticalOffset = (itemView.getHeight() - buttonHeight) / 2;

        RectF leftButton = new RectF(itemView.getLeft(), itemView.getTop() + verticalOffset, itemView.getLeft() + drawnButtonWidth,
                itemView.getBottom() - verticalOffset);

        // The cast below assumes that every holder passing this test is a LockViewHolder.
        if (viewHolder.getItemViewType() == 0) {
            if (!((LockViewHolder) viewHolder).lock.isActive()) {
                p.setColor(context.getResources().getColor(R.color.connect_bg));
                c.drawRect(leftButton, p);
                drawConnectButton(this.context.getString(R.string.text_connect_slide), c, leftButton,
                        BitmapFactory.decodeResource(this.context.getResources(), R.drawable.connect_gray), p);
            } else {
                p.setColor(context.getResources().getColor(R.color.disconnect_bg));
                c.drawRect(leftButton, p);
                drawConnectButton(this.context.getString(R.string.text_disconnect_slide), c, leftButton,
                        BitmapFactory.decodeResource(this.context.getResources(), R.drawable.connect_orange), p);
            }
        }
        // Recomputed on every draw and set only while LEFT_VISIBLE, so a tap can hit the button
        // only while the row is held open.
        buttonRect = null;
        if (swipeState == SwipeState.LEFT_VISIBLE) {
            buttonRect = leftButton;
        }
    }

    /**
     * Sets whether the children currently attached to the RecyclerView are clickable; clicks are
     * turned off while a swiped row shows its button.
     *
     * @param recyclerView RecyclerView with view to change
     * @param isClickable  Flag for enabling/disabling the view clickability
     */
    void setChildrenClickable(RecyclerView recyclerView, boolean isClickable) {
        // Only the children currently attached to the RecyclerView are changed.
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            recyclerView.getChildAt(i).setClickable(isClickable);
        }
    }

    private void drawConnectButton(String text, Canvas c, RectF button, Bitmap icon, Paint p) {
        float textSize = context.getResources().getDimensionPixelSize(R.dimen.connect_disconnect_size);
        p.setColor(context.getResources().getColor(R.color.connect_disconnect_text));
        p.setAntiAlias(true);
        p.setTextSize(textSize);

        // The icon is centred vertically at the button's left edge. The text starts right after
        // the icon, with its baseline half a text size below the centre.
        c.drawBitmap(icon, button.left, button.centerY() - (icon.getHeight() / 2), p);
        c.drawText(text, button.left + icon.getWidth(), button.centerY() + textSize / 2, p);
    }

    /**
     * Attaches the down listener to the recycler view in case the user swipes to the side enough
     * so that the position will stay
     *
     * @param c                 Canvas
     * @param recyclerView      RecyclerView
     * @param viewHolder        RecyclerView item
     * @param dX                x position
     * @param dY                y position
     */
    @SuppressLint("ClickableViewAccessibility")
    final void attachDownListener(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                                  float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // A view has one touch listener, so this replaces the release listener.
        recyclerView.setOnTouchListener(new SwipeDownTouchListener(this, c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive));
    }

    /**
     * Attaches the touch listener that watches for the swipe being released
     */
    @SuppressLint("ClickableViewAccessibility")
    private void attachReleaseListener(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY,
                                        int actionState, boolean isActive) {
        recyclerView.setOnTouchListener(new SwipeReleaseTouchListener(this, dX, c, recyclerView, viewHolder, dY, actionState, isActive));
    }


    /**
     * OnTouch listener for the view, checks on the movement to the release to see if the position is
     * set correctly for enabling clicks
     */
    @SuppressLint("ClickableViewAccessibility")
    final void attachButtonTouchListener(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY,
                                   int actionState, boolean isCurrentlyActive) {
        // Replaces the down listener. It acts only on the UP that ends the tap.
        recyclerView.setOnTouchListener((View view, MotionEvent event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                //Swipe released so reset to original position
                super.onChildDraw(c, recyclerView, viewHolder, 0.0f, dY, actionState, isCurrentlyActive);
                recyclerView.setOnTouchListener(new NoOpTouchListener(this));
                setChildrenClickable(recyclerView, true);
                released = false;
                if (listener != null) {
                    // The listener fires only when the UP lands inside the button from the last
                    // draw while the row is still open. The state is reset below whether or not it
                    // fired.
                    if (buttonRect != null) {
                        if (buttonRect.contains(event.getX(), event.getY())) {
                            if (swipeState == SwipeState.LEFT_VISIBLE) {
                                listener.onSwiped(viewHolder.getAdapterPosition());
                            }
                        }
                    }
                }
                swipeState = SwipeState.GONE;
                // With no holder, drawCurrent stops drawing buttons until the next swipe frame.
                currentViewHolder =  null;
            }
            return false;
        });
    }

    /**
     * Handles the default swipe, so that the current user swipes don't do anything
     */
    @Override
    public int convertToAbsoluteDirection(int flags, int layoutDirection) {
        // While released is set, this returns 0 instead of super's value. The flag stays set as
        // long as the row is held open.
        if (released) {
            //true if not gone -> swipe drawn -> default swipe listeners still in -> don't do anything; is gone -> swipe actually released -> do default action
            released = swipeState != SwipeState.GONE;
            // Once the state is back to GONE, this call clears the flag but still returns 0. Only
            // the following call reaches super.
            return 0;
        }
        return super.convertToAbsoluteDirection(flags, layoutDirection);
    }

    /**
     * Override for handling the clicking until swipe released
     */
    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState,
                            boolean isActive) {
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            if (swipeState != SwipeState.GONE) {
                // While the row is open it is never drawn closer than buttonWidth: a 40 px drag
                // with a 120 px button is drawn at 120 px.
                float touchLimit = dX;
                if (swipeState == SwipeState.LEFT_VISIBLE) {
                    touchLimit = Math.max(touchLimit, buttonWidth);
                }
                super.onChildDraw(c, recyclerView, viewHolder, touchLimit, dY, actionState, isActive);
            } else {
                // While GONE, each swipe frame reinstalls the release listener with the latest dX,
                // so the release check sees the final drag distance.
                attachReleaseListener(c, recyclerView, viewHolder, dX, dY, actionState, isActive);
            }
        }
        // Reached in every state while GONE, including right after the swipe branch above, so the
        // row follows the finger until it is held open.
        if (swipeState == SwipeState.GONE) {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isActive);
        }
        // Remembered for drawCurrent, which draws buttons for the last holder passed here.
        currentViewHolder = viewHolder;
    }

    void drawCurrent(Canvas c) {
        // Does nothing until a swipe frame has been drawn, and again after a button release clears
        // the holder.
        if (currentViewHolder != null) {
            drawButtons(c, currentViewHolder);
        }
    }

    enum SwipeState {
        GONE,
        LEFT_VISIBLE
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        //Do nothing
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        int swipeFlags;
        LockModel lock;
        // The swipe flag is non-zero only for rows with a lock whose state is not OFFLINE. The
        // cast requires that every holder passing the first test is a LockViewHolder.
        if (viewHolder.getItemViewType() != 1 && (lock = ((LockViewHolder) viewHolder).lock) != null &&
                lock.getStateData().getValue() != ZaltatecConnection.ConnectionState.OFFLINE) {
            swipeFlags = ItemTouchHelper.RIGHT;
        } else {
            swipeFlags = 0;
        }
        // The first argument is 0, so the flags from the tests above are the only ones set.
        return ItemTouchHelper.Callback.makeMovementFlags(0, swipeFlags);
    }
}
