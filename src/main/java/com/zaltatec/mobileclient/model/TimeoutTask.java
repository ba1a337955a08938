/*
 * Runnable posted by SerializationClient.start that calls onTimeout on that client once its delay
 * expires.
 */
package com.zaltatec.mobileclient.model;

class TimeoutTask implements Runnable {
    final SerializationClient client;

    TimeoutTask(SerializationClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        client.onTimeout();
    }
}
