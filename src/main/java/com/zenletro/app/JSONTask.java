/*
 * Runs one blocking HTTP request and hands its status code and reply to a listener. Parameters go
 * in the query string unless the method is Post. For Post they form a URL-encoded body, or a
 * multipart body when a File is among them. run keeps a fixed order: build the URL, add the
 * session cookie, write the body, read the status, call the doCookie hook, read the reply,
 * disconnect, then call the listener and doAfter. Subclasses change the reply handling by
 * overriding doCookie, answer or onTaskFinished.
 */
package com.zenletro.app;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一次HTTP请求, 回答为JSON
 */
public class JSONTask extends Task {
	protected String url;
	/**
	 * Upper-cased in run, because HttpURLConnection accepts only method names such as GET or POST.
	 */
	protected String method = "Get";
	protected Map<String, Object> params = new HashMap<String, Object>();

	public JSONTask(String url) {
		this.url = url;
	}

	public JSONTask(String url, String method) {
		this(url);
		this.method = method;
	}

	public JSONTask(String url, String method, Map<String, Object> params) {
		this(url, method);
		// The map is kept, not copied, so setParam also changes the caller's map.
		this.params = params;
	}

	public JSONTask(String url, OnTaskFinishedListener listener) {
		this(url);
		this.taskFinishedListener = listener;
	}

	public JSONTask(String url, String method, OnTaskFinishedListener listener) {
		this(url, method);
		this.taskFinishedListener = listener;
	}

	public JSONTask(String url, String method, Map<String, Object> params, OnTaskFinishedListener listener) {
		this(url, method, params);
		this.taskFinishedListener = listener;
	}

	public void setParam(String key, Object value) {
		params.put(key, value);
	}

	public Map<String, Object> getParams() {
		return params;
	}

	/**
	 * 同一个请求的普通JSONTask副本, 参数各自一份
	 * 子类也得到普通JSONTask: PageJSONTask的各页副本因此不再分页
	 */
	@Override
	public JSONTask clone() {
		return new JSONTask(url, method, new HashMap<String, Object>(params), taskFinishedListener);
	}

	@Override
	public void run() {
		// Stays -1 when no status arrives, for example on a refused connection, and answer then
		// stays null.
		int stateCode = -1;
		Object answer = null;
		HttpURLConnection con = null;
		try {
			boolean post = "Post".equalsIgnoreCase(method);
			// Example: Get with {tel=1} on /x requests /x?tel=1, while an empty map leaves a URL
			// such as /y?id=5 unchanged.
			String query = post || params.isEmpty() ? "" : "?" + form();
			con = (HttpURLConnection) new URL(url + query).openConnection();
			con.setRequestMethod(method.toUpperCase());
			// magicClient must be set before run, as addTask and download do.
			String sessionID = magicClient.getSessionID();
			if (sessionID != null)
				con.setRequestProperty("Cookie", "JSESSIONID=" + sessionID);
			// The body must be written before getResponseCode, which sends the request.
			if (post)
				writeBody(con);
			stateCode = con.getResponseCode();
			doCookie(con);
			// For a 4xx or 5xx status getInputStream throws, so the listener gets the server's
			// code with a null answer.
			answer = answer(con);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (con != null)
				con.disconnect();
		}
		onTaskFinished(stateCode, answer, this);
	}

	public void onTaskFinished(int stateCode, Object obj, Task task) {
		if (taskFinishedListener != null)
			taskFinishedListener.onTaskFinished(stateCode, obj, task);
		doAfter();
	}

	protected void doCookie(HttpURLConnection con) {
	}

	/**
	 * 能解析时为JSONObject, 否则为原文
	 */
	protected Object answer(HttpURLConnection con) throws IOException {
		InputStream in = con.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1;)
			out.write(buffer, 0, n);
		// Decoding the whole reply at once keeps a UTF-8 character that is split across two reads
		// intact.
		String body = out.toString("UTF-8");
		try {
			return new JSONObject(body);
		} catch (JSONException e) {
			// An empty body or a JSON array also comes back here as a String.
			return body;
		}
	}

	private String form() throws IOException {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, Object> e : params.entrySet()) {
			if (sb.length() > 0)
				sb.append('&');
			// Keys and values are UTF-8 URL-encoded, so {a=x y} gives a=x+y. A null value becomes
			// the text null, and the order follows the HashMap rather than the setParam calls.
			sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
		}
		return sb.toString();
	}

	// 有文件时以multipart/form-data上传文件的内容, 否则为表单
	private void writeBody(HttpURLConnection con) throws IOException {
		con.setDoOutput(true);
		String boundary = null;
		for (Object value : params.values())
			if (value instanceof File)
				boundary = "----MagicBoundary" + System.nanoTime();
		con.setRequestProperty("Content-Type", boundary == null ? "application/x-www-form-urlencoded; charset=UTF-8"
				: "multipart/form-data; boundary=" + boundary);
		OutputStream out = con.getOutputStream();
		if (boundary == null) {
			out.write(form().getBytes("UTF-8"));
		} else {
			for (Map.Entry<String, Object> e : params.entrySet()) {
				String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey() + "\"";
				if (e.getValue() instanceof File) {
					File file = (File) e.getValue();
					out.write((head + "; filename=\"" + file.getName()
							+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
					// A missing file throws here; run catches it and reports -1.
					Files.copy(file.toPath(), out);
				} else {
					out.write((head + "\r\n\r\n" + e.getValue()).getBytes("UTF-8"));
				}
				out.write("\r\n".getBytes("UTF-8"));
			}
			out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
		}
		out.close();
	}
}
