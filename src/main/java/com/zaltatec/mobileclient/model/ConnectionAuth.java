/*
 * Runs a challenge-response login against the selected lock over TCP port 57054, retrying within a
 * 30-second window. startAuth records the start time, posts a timeout and starts an AuthThread.
 * The thread sends an auth-request for CRAM-SHA1, answers the challenge with an HMAC-SHA1 keyed by
 * the password sender's hash of the lock CN, and reports to onAuthResult. Failures inside the
 * window are retried 5 s later; success, timeout or cancelAuth ends the attempt. startTime,
 * authThread, connection and timeoutTask are shared with the two task classes, and startTime of 0
 * means idle.
 */
package com.zaltatec.mobileclient.model;

import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ConnectionAuth {

	/**
	 * Milliseconds at the attempt's start, or 0 when idle; the retry task and isAuthInProgress
	 * test it.
	 */
	long startTime;
	ZaltatecConnection connection;
	private Runnable timeoutTask;
	private MobileKey mobileKey;
	private LockDevice device;
	AuthThread authThread;

	ConnectionAuth(MobileKey mobileKey) {
		this.mobileKey = mobileKey;
	}


	class AuthThread extends Thread {
		String lockCn;
		String host;
		InputStream in;
		OutputStream out;

		AuthThread(String lockCn, String host) {
			this.lockCn = lockCn;
			this.host = host;
		}


		/**
		 * The reply must arrive in one read of at most 1024 bytes and begin with a JSON array;
		 * otherwise an exception ends the attempt through run's catch.
		 */
		JSONArray sendAndReceive(byte[] encoded) throws IOException, JSONException {
			out.write(encoded);
			out.flush();
			byte[] buf = new byte[1024];
			int len = in.read(buf);
			java.lang.String data = new java.lang.String(buf, 0, len, "UTF-8");
			JSONTokener tok = new JSONTokener(data);
			JSONArray arr = (JSONArray) tok.nextValue();
			return arr;
		}


		@Override
		public void run() {
			boolean ok = false;
			Socket s = null;
			try {
				// On API level 21 and above the thread waits 3 s before connecting; an interrupt
				// during the wait lands in the InterruptedException branch.
				if (android.os.Build.VERSION.SDK_INT >= 21) {
					Thread.sleep(3000);
				}
				s = new Socket(host, 57054);
				in = s.getInputStream();
				out = s.getOutputStream();

				JSONArray res = sendAndReceive(buildAuthRequest());
				if (res.getString(0).equals("auth-challenge")) {
					JSONObject payload = res.getJSONObject(1);
					if (payload.has("challenge")) {
						// The HMAC key is the stored secret for the lock CN.
						String md = hmacSha1Base64(payload.getString("challenge"), mobileKey.getAuthenticationModel().getPasswordSender().hashPassword(lockCn));
						res = sendAndReceive(buildAuthResponse(md));
						if (res.getString(0).equals("auth-done") && !isInterrupted()) {
							payload = res.getJSONObject(1);
							if (payload.has("error")) {
								Logger.error("ConnectionAuth", "run auth-done error " + payload.getString("error"));
							} else {
								Logger.debug("ConnectionAuth", "run auth-done ok");
								ok = true;
							}
						}
					}
				}
			} catch (InterruptedException e) {
				// The interrupted sleep cleared the flag; set again so the result below is dropped.
				interrupt();
			} catch (Throwable e) {
				Logger.debug("ConnectionAuth", "run", e);
			}

			// Streams and socket are closed whatever happened above, before any result is
			// reported.
			try {
				if (in != null) in.close();
				if (out != null) out.close();
				if (s != null) s.close();
			} catch (Throwable t) {
				Logger.error("ConnectionAuth", "run", t);
			}

			// A thread interrupted by cancelAuth reports nothing, so a cancelled attempt neither
			// retries nor disconnects.
			if (!isInterrupted()) {
				onAuthResult(ok);
			} else {
				Logger.debug("ConnectionAuth", "I was interrupted, ignoring result");
			}
			Logger.debug("ConnectionAuth", "run exit");
		}
	}


	/**
	 * Computes HMAC-SHA1 over the decoded challenge, keyed by the password's default-encoding
	 * bytes, and returns the 20-byte MAC as 28 Base64 characters with no line break.
	 */
	static String hmacSha1Base64(String challengeBase64, String pwd) throws InvalidKeyException, NoSuchAlgorithmException {
		byte[] chal = Base64.decode(challengeBase64, Base64.DEFAULT);
		SecretKeySpec key = new SecretKeySpec(pwd.getBytes(), "HmacSHA1");
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(key);
		byte[] rawHmac = mac.doFinal(chal);
		return Base64.encodeToString(rawHmac, Base64.NO_WRAP);
	}


	/**
	 * Frames each message as the array text plus CRLF CRLF, e.g.
	 * ["auth-request",{"method":"CRAM-SHA1"}] followed by a blank line.
	 */
	private static byte[] encodeMessage(JSONArray arr) {
		return (arr.toString() + "\r\n\r\n").getBytes();
	}


	private static byte[] buildAuthResponse(String response) throws JSONException {
		JSONArray resp = new JSONArray();
		resp.put("auth-response");
		JSONObject payload = new JSONObject();
		payload.put("response", response);
		resp.put(payload);
		return encodeMessage(resp);
	}


	private static byte[] buildAuthRequest() throws JSONException {
		JSONArray resp = new JSONArray();
		resp.put("auth-request");
		JSONObject payload = new JSONObject();
		payload.put("method", "CRAM-SHA1");
		resp.put(payload);
		return encodeMessage(resp);
	}


	/**
	 * Called from the auth thread and from the timeout task. Success and give-up clear startTime
	 * and the timeout, while a retry returns early and keeps the timeout posted. Example: with a
	 * start at t, a failure at t+28 s schedules a retry for t+33 s, but the timeout at t+30 s gives
	 * up first and the retry then does nothing.
	 */
	void onAuthResult(boolean ok) {
		authThread = null;
		// Looked up again from the selected device, so the result goes to whatever device is
		// selected now.
		connection = mobileKey.getClientManager().getSelectedDevice().getConnection();
		if (ok){
			Logger.debug("ConnectionAuth","gotResult ok");
			startTime = 0;
			connection.setState(ZaltatecConnection.ConnectionState.CONNECTED);
		} else {
			if (System.currentTimeMillis() < startTime + 30000) {
				Logger.debug("ConnectionAuth","gotResult retry");
				ConnectionAuthRetryTask rTask = new ConnectionAuthRetryTask(this);
				mobileKey.getHandler().postDelayed(rTask, 5000);
	
				return;
			} else {
				Logger.debug("ConnectionAuth","gotResult give-up");
				startTime = 0;
				connection.disconnect();
			}
		}
		if (timeoutTask != null) {
			mobileKey.getHandler().removeCallbacks(timeoutTask);
			timeoutTask = null;
		}
	}


	/**
	 * startTime is zeroed first so a pending retry task does nothing.
	 */
	void cancelAuth() {
		startTime = 0;
		// Only a live thread is interrupted; its run then drops the result.
		if (authThread != null && authThread.isAlive()) {
			authThread.interrupt();
		}
		if (timeoutTask != null) {
			mobileKey.getHandler().removeCallbacks(timeoutTask);
			timeoutTask = null;
		}
	}


	/**
	 * True from startAuth until success, give-up or cancelAuth; a pending retry keeps it true.
	 */
	boolean isAuthInProgress() {
		return startTime != 0;
	}


	/**
	 * Any nonzero startTime means in progress.
	 */
	void startAuth() {
		startTime = System.currentTimeMillis();
		timeoutTask = new ConnectionAuthTimeoutTask(this);
		mobileKey.getHandler().postDelayed(timeoutTask, 30000);
		connection = mobileKey.getClientManager().getSelectedDevice().getConnection();
		device = mobileKey.getClientManager().getSelectedDevice().getDevice();
		// The first attempt takes the CN and host from the selected device, while retries take
		// them from the connection's request.
		authThread = new AuthThread(device.lockCn, connection.getRemoteName());
		authThread.start();
	}
}
