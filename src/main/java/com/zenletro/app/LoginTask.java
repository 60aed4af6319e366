/*
 * A JSON task for login that reads the session ID from the response's Set-Cookie header and stores
 * it on the client. It can also queue a follow-up task, but only once the login reports success.
 */
package com.zenletro.app;

import java.net.HttpURLConnection;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 每次登陆成功后都会更新SessionID
 *
 */
public class LoginTask extends JSONTask {
	public LoginTask(String url, String method) {
		super(url, method);
	}

	public LoginTask(String url, String method, Map<String, Object> params) {
		super(url, method, params);
	}

	public LoginTask(String url, String method, OnTaskFinishedListener listener) {
		super(url, method, listener);
	}

	public LoginTask(String url, String method,
					 Map<String, Object> params,
					 OnTaskFinishedListener listener) {
		super(url, method, params, listener);
	}

	public LoginTask(String url, OnTaskFinishedListener listener) {
		super(url, listener);
	}

	public LoginTask(String url) {
		super(url);
	}

	/**
	 * Does nothing here, because a follow-up is started through the listener that setAfter
	 * installs.
	 */
	@Override
	protected void doAfter() {
	}

	@Override
	protected void doCookie(HttpURLConnection con) {
		if (con != null) {
			String key = null;
			// HttpURLConnection reports the status line at index 0 with a null key, so the scan
			// starts at 1 and stops at the first null key.
			int i = 1;
			while ((key = con.getHeaderFieldKey(i)) != null) {
				if (key.equalsIgnoreCase("Set-Cookie")) {
					key = con.getHeaderField(key);
					// Takes the text between "JSESSIONID=" and the first ';'. For example,
					// "JSESSIONID=ab12; Path=/" gives "ab12".
					key = key.substring(
							key.indexOf("JSESSIONID=") + "JSESSIONID=".length(),
							key.indexOf(";"));
					getMagicClient().setSessionID(key);
					break;
				}
				i++;
			}
		}
	}

	/**
	 * 把Task中的doAfter换成了listener
	 * 使用方法:
	 * task.setAfter(task1); // 登陆成功后再执行task1
	 */
	@Override
	public void setAfter(final Task after) {
		this.after = after;
		// Replaces any listener set earlier, so only this one sees the result. It queues the
		// follow-up only when "result" is 0, and a missing key is printed and nothing is queued.
		taskFinishedListener = new OnTaskFinishedListener<JSONObject>() {

			@Override
			public void onTaskFinished(int stateCode, JSONObject json, Task task) {
				try {
					if (json.getInt("result") == 0)
						getMagicClient().addTask(after);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		};
	}
}
