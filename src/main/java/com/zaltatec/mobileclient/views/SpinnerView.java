/*
 * Shows the spinner drawable, rotated a further 10 degrees on every draw. After startSpinning, a
 * Timer thread calls postInvalidate every 25 ms, starting after 100 ms, and each resulting draw
 * advances the angle. The timer is cancelled when the view leaves the window.
 */
package com.zaltatec.mobileclient.views;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.ImageView;

import com.zaltatec.mobileclient.R;

import java.util.Timer;
import java.util.TimerTask;

public class SpinnerView extends ImageView {
    Timer timer = new Timer();
    SpinTask spinTask;
    int angle;

    public SpinnerView(Context context) {
        super(context);
        this.setImageResource(R.drawable.spinner_new);
    }

    public void startSpinning() {
        spinTask = new SpinTask();
        timer.schedule(spinTask, 100, 25);
    }

    @Override
    protected void onDetachedFromWindow() {
        timer.cancel();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        // Rotation is about the view's centre; the +1 rounds odd sizes up under integer division,
        // for example a width of 51 gives a pivot of 26.
        canvas.rotate(angle, (this.getWidth() + 1) / 2, (this.getHeight() + 1) / 2);
        super.onDraw(canvas);
        canvas.restore();
        angle = angle + 10;
    }

    class SpinTask extends TimerTask {
        @Override
        public void run() {
            // postInvalidate is used because run executes on the Timer thread, not the UI thread.
            SpinnerView.this.postInvalidate();
        }
    }
}
