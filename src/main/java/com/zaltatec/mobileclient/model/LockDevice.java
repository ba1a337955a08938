/*
 * Holds one lock's state and fetches the list of LAN hosts behind it. fetchLanDevices starts a
 * thread that reads the lock's hosts CGI page over HTTP and hands the text to processResult. That
 * check compares the first element's lock_cn with this device, rebuilds lanDevices from the other
 * elements and notifies the listener. If parsing fails while the same connection session is still
 * up, another fetch is scheduled on the main looper 30 seconds later. The connection and the
 * listener must both be set before fetching.
 */
package com.zaltatec.mobileclient.model;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class LockDevice {
    private ZaltatecConnection connection;
    public String host;
    public int sessionId;
    public String name;
    public String description;
    /**
     * Identifies this lock; a hosts response carrying a different lock_cn is ignored.
     */
    String lockCn;
    public boolean online;
    public List<String> features = null;
    public List<LockDevice> subLocks = null;
    /**
     * Rebuilt on every accepted response: cleared first, then filled with one entry per host
     * element.
     */
    public List<DeviceInfo> lanDevices = new LinkedList<>();
    private LanDevicesListener listener;

    public interface LanDevicesListener {
        void onLanDevicesReady();
    }

    class FetchLanDevicesTask extends Thread {
        private String host;

        FetchLanDevicesTask(String host) {
            this.host = host;
        }

        /**
         * Expects a JSON array whose element 0 holds lock_cn and whose elements 1..n describe
         * hosts. A response for another lock leaves lanDevices as it was and does not notify. Any
         * exception while parsing leads to a retry only if the connection is still CONNECTED with
         * the same session id as this device, so a dropped or replaced session stops the retries.
         */
        protected void processResult (String result){
            if (result == null) {
                Logger.debug("FetchLANDevicesTask", "onPostExecute no result");
            }

            JSONTokener jsonTokener = new JSONTokener(result);
            try {
                JSONArray res = (JSONArray) jsonTokener.nextValue();
                String devLockCn = res.getJSONObject(0).getString("lock_cn");
                if (!devLockCn.equals(lockCn)) {
                    return;
                }

                lanDevices.clear();
                for (int i = 1; i < res.length(); i++) {
                    addLanDevice(res.getJSONObject(i));
                }

                // Runs on the fetch thread, not the main thread.
                listener.onLanDevicesReady();
            } catch (Exception ex) {
                boolean stillThere = connection.getState() == ZaltatecConnection.ConnectionState.CONNECTED;
                if(stillThere && connection.getSessionId() == sessionId) {
                    Logger.debug("FetchLANDevicesTask", "onPostExecute processing result failed -> retry, due to " + ex.toString());
                    // Fetch again after 30 seconds, not at once
                    new Handler(Looper.getMainLooper()).postDelayed(LockDevice.this::fetchLanDevices, 30 * 1000);
                } else {
                    Logger.debug("FetchLANDevicesTask", "onPostExecute processing result failed: not connected");
                }
            }
        }

        @Override
        public void run() {
            String result = null;
            HttpURLConnection conn = null;
            try {
                // The host is either the connection's remote name or this device's host, as chosen
                // by fetchLanDevices.
                URL url = new URL("http://" + host + "/cgi-bin/hosts");
                conn = (HttpURLConnection) url.openConnection();

                FilterInputStream in = new BufferedInputStream(conn.getInputStream());
                StringBuffer sb = new StringBuffer();
                byte[] b = new byte[1024];
                int n;
                // read returns -1 at end of stream; each chunk of up to 1024 bytes is decoded on
                // its own as UTF-8.
                while ((n = in.read(b)) >= 0) {
                    sb.append(new String(b, 0, n, "UTF-8"));
                }
                result = sb.toString();
            } catch (Throwable t) {
                Logger.error("FetchLANDevicesTask", "FetchLANDevicesTask.run", t);
            } finally{
                if(conn != null){
                    conn.disconnect();
                }
            }

            // Also runs when the request failed, with a null result, so network errors are handled
            // by the same path as parse errors.
            processResult(result);
        }
    }

    /**
     * The opt getters return defaults (empty string, false, 0) for missing fields, so a partial
     * host entry is still added.
     */
    private void addLanDevice(JSONObject device) {
        DeviceInfo info = new DeviceInfo();
        info.macAddress = device.optString("mac");
        info.address = device.optString("ip");
        info.name = device.optString("name");
        info.enabled = device.optBoolean("active");
        info.description = device.optString("uci_name");
        info.port = device.optInt("link_port");
        info.linkProtocol = device.optString("link_protocol");
        info.hidden = device.optBoolean("hide_device");
        lanDevices.add(info);
    }

    public void fetchLanDevices() {
        if (listener != null) {
            // A non-empty remote name from the connection is preferred over the stored host.
            String name = !connection.getRemoteName().isEmpty() ? connection.getRemoteName() : this.host;
            new FetchLanDevicesTask(name).start();
        } else {
            Logger.debug("ZaltatecDevice", "getLANDevices no listener");
        }
    }

    public void setConnection(ZaltatecConnection conn) {
        connection = conn;
    }

    public void setListener(LanDevicesListener l) {
        listener = l;
    }

    public String toString() {
        return lockCn + " " + this.host + " online: " + this.online;
    }
}
