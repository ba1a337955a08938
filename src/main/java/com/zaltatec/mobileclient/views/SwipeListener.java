/*
 * Receives the adapter position of the row whose revealed button was tapped.
 */
package com.zaltatec.mobileclient.views;

public abstract class SwipeListener {
    public abstract void onSwiped(int position);
}
