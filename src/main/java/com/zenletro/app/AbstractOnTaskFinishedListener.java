/*
 * Screens a raw task result before passing it on. A non-OK HTTP status goes to the callback's
 * network-error handler. A body that is not a JSON object goes to its JSON-format handler. A
 * nonzero "result" goes to its failure handler with the "msg" text. Only a parsed object whose
 * result is 0 reaches the abstract JSONObject overload that subclasses implement.
 */
package com.zenletro.app;

import java.net.HttpURLConnection;

import org.json.JSONObject;

public abstract class AbstractOnTaskFinishedListener implements
		OnTaskFinishedListener {

	private MagicCallback callback;
	/**
	 * Null when the one-argument constructor is used, so every log call checks for null first.
	 */
	private Log log;

	private String tag = "AbstractOnTaskFinishedListener";

	public AbstractOnTaskFinishedListener(MagicCallback callback) {
		this.callback = callback;
	}

	public AbstractOnTaskFinishedListener(MagicCallback callback, Log log) {
		this.callback = callback;
		this.log = log;
	}

	public abstract void onTaskFinished(int stateCode, JSONObject json, Task task);

	@Override
	public void onTaskFinished(int stateCode, Object obj, Task task) {
		if (stateCode != HttpURLConnection.HTTP_OK) {
			if (log != null)
				log.e(tag, "网络错误");
			callback.onNetworkError(stateCode, "网络错误");
			return;
		}

		JSONObject json = null;
		try {
			json = new JSONObject(obj.toString());
			if (json == null) {
				if (log != null)
					log.e(tag, "JSON解析有误:" + obj.toString());
				callback.onJSONObjectFormatError(obj.toString(), "JSON解析有误");
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (log != null)
				log.e(tag, "Exception:" + e.toString());
			callback.onJSONObjectFormatError(obj.toString(), "JSON解析有误");
			return;
		}

		// optInt returns 0 when the key is absent, so a body with no "result" field counts as
		// success.
		int result = json.optInt("result");
		if (result != 0) {
			if (log != null)
				log.e(tag, "resut :" + result + "," + json.toString());
			String message = json.optString("msg");
			callback.onFailure(result, message, json);
			return;
		}
		if (log != null)
			log.i(tag, "resut :" + result + "," + json.toString());

		onTaskFinished(stateCode, json, task);
	}
}
