package com.zaltatec.mobileclient;

import android.app.Activity;

import java.util.TimerTask;

/**
 * Runs on the Timer's own thread; RESULT_FIRST_USER is set before finish().
 */
class FinishTimerTask extends TimerTask {
    final QrReaderActivity activity;

    FinishTimerTask(QrReaderActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        this.activity.setResult(Activity.RESULT_FIRST_USER);
        this.activity.finish();
    }
}
