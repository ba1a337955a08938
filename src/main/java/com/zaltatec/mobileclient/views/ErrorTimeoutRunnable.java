/*
 * Posted by the handler after an authentication error; it forwards the timeout to the listener.
 */
package com.zaltatec.mobileclient.views;

class ErrorTimeoutRunnable implements Runnable {
    final FingerprintAuthHandler owner;

    ErrorTimeoutRunnable(FingerprintAuthHandler owner) {
        this.owner = owner;
    }

    public void run() {
        owner.listener.onErrorTimeout();
    }
}
