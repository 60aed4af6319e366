/*
 * Implements the client's member and measure calls on top of JSONTask. Each call builds a task for
 * host plus a path, adds form fields and passes the task to send. send queues it on a four-thread
 * pool, or calls onNetworkError at once when the environment callback reports no network. A
 * listener made by listener turns a JSON reply into onSuccess with its result, its msg and a value
 * taken out by one of the Parser constants. Each JSONTask reads the session ID kept here as it
 * runs, and the download calls also have a blocking form that runs on the caller's thread and
 * returns the file.
 */
package com.zenletro.app;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class MagicClientImp implements MagicClient {
	private static final String TAG = "MagicClientImp";

	/**
	 * Picks the callback's value out of a reply. A missing field gives what the opt getters
	 * return: null for an object and an empty string for path.
	 */
	private interface Parser<T> {
		T parse(JSONObject json);
	}

	private static final Parser<JSONObject> JSON = json -> json;
	private static final Parser<Member> MEMBER = json -> Member.parseJSON(json.optJSONObject("member"));
	private static final Parser<Measure> MEASURE = json -> Measure.parseJSON(json.optJSONObject("measure"));
	private static final Parser<String> PATH = json -> json.optString("path");
	/**
	 * A missing list gives an empty list, and an entry that is not an object passes null to
	 * Measure.parseJSON.
	 */
	private static final Parser<List<Measure>> MEASURES = json -> {
		List<Measure> list = new ArrayList<Measure>();
		JSONArray array = json.optJSONArray("list");
		for (int i = 0; array != null && i < array.length(); i++)
			list.add(Measure.parseJSON(array.optJSONObject(i)));
		return list;
	};

	// 工作线程不是守护线程, 空闲一秒后结束
	private final ThreadPoolExecutor executor = new ThreadPoolExecutor(4, 4, 1, TimeUnit.SECONDS,
			new LinkedBlockingQueue<Runnable>());
	private EvnCallback evnCallback;
	private Log log;
	private String host;
	/**
	 * Read by tasks on the pool threads; volatile lets a session set on one thread reach the next
	 * task on another.
	 */
	private volatile String sessionID;

	public MagicClientImp() {
		// Core and maximum size are both four, so without this the one-second keep-alive would end
		// no thread and an idle client would keep four alive.
		executor.allowCoreThreadTimeOut(true);
	}

	public void setEvnCallback(EvnCallback evnCallback) {
		this.evnCallback = evnCallback;
	}

	public void setLog(Log log) {
		this.log = log;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getSessionID() {
		return sessionID;
	}

	public void setSessionID(String sessionID) {
		this.sessionID = sessionID;
	}

	public void addTask(Task task) {
		// The back reference gives run its session ID, so it must be set before the task can
		// start. While four tasks are running, new ones wait in the unbounded queue.
		task.magicClient = this;
		executor.execute(task);
	}

	public void register(String account, String password, String verification, MagicCallback<Member> callback) {
		JSONTask task = new JSONTask(host + "/member/register", "Post", listener(callback, MEMBER));
		setAccount(task, account, password, verification);
		send(task, callback);
	}

	public void login(String account, String password, String verification, MagicCallback<Member> callback) {
		LoginTask task = new LoginTask(host + "/member/login", "Post", listener(callback, MEMBER));
		setAccount(task, account, password, verification);
		send(task, callback);
	}

	public void logout(MagicCallback<JSONObject> callback) {
		send(new JSONTask(host + "/member/logout", "Post", listener(callback, JSON)), callback);
	}

	public void getMemberInfo(MagicCallback<Member> callback) {
		send(new JSONTask(host + "/member/getMemberInfo", listener(callback, MEMBER)), callback);
	}

	public void updateMember(Member member, MagicCallback<Member> callback) {
		JSONTask task = new JSONTask(host + "/member/updateMember", "Post", listener(callback, MEMBER));
		task.setParam("member", member.toJSON().toString());
		send(task, callback);
	}

	public void updatePassword(String oldPassword, String newPassword, MagicCallback<JSONObject> callback) {
		JSONTask task = new JSONTask(host + "/member/updatePassword", "Post", listener(callback, JSON));
		task.setParam("oldPassword", oldPassword);
		task.setParam("newPassword", newPassword);
		send(task, callback);
	}

	public void getVerification(String tel, MagicCallback<JSONObject> callback) {
		JSONTask task = new JSONTask(host + "/member/getVerification", "Post", listener(callback, JSON));
		task.setParam("tel", tel);
		send(task, callback);
	}

	public void updatePasswordByVerificationCode(String tel, String newPassword, String verificationCode,
			MagicCallback<Member> callback) {
		JSONTask task = new JSONTask(host + "/member/updatePasswordByVerificationCode", "Post",
				listener(callback, MEMBER));
		task.setParam("tel", tel);
		task.setParam("newPassword", newPassword);
		task.setParam("verification", verificationCode);
		send(task, callback);
	}

	public void updateTel(String verificationCode, String newTel, MagicCallback<Member> callback) {
		JSONTask task = new JSONTask(host + "/member/updateTel", "Post", listener(callback, MEMBER));
		task.setParam("verification", verificationCode);
		task.setParam("tel", newTel);
		send(task, callback);
	}

	public void isTelNumAvailable(String tel, MagicCallback<JSONObject> callback) {
		JSONTask task = new JSONTask(host + "/member/isTelNumAvailable", listener(callback, JSON));
		task.setParam("tel", tel);
		send(task, callback);
	}

	public void saveMeasure(Measure measure, MagicCallback<Measure> callback) {
		JSONTask task = new JSONTask(host + "/measure/saveMeasure", "Post", listener(callback, MEASURE));
		task.setParam("measure", measure.toJSON().toString());
		// A File here makes JSONTask post multipart/form-data with the file's bytes; any other
		// value is sent as text.
		task.setParam("wave", measure.getWave());
		send(task, callback);
	}

	public void listMeasure(int begin, int end, int pageSize, MagicCallback<List<Measure>> callback) {
		// Every reply that reaches this listener calls onSuccess with that reply's list, so paged
		// replies arrive as one list each, as the paging test expects.
		PageJSONTask task = new PageJSONTask(host + "/measure/listMeasure", 1, pageSize, listener(callback, MEASURES));
		task.setParam("begin", begin);
		task.setParam("end", end);
		send(task, callback);
	}

	public void downloadWaveFile(int id, String destFilePath, MagicCallback<File> callback) {
		// The id rides in the path, and DownloadTask adds host in its constructor.
		send(new DownloadTask("/measure/downloadWaveFile?id=" + id, destFilePath, callback), callback);
	}

	public File downloadWaveFile(int id, String destFilePath) {
		return download(new DownloadTask("/measure/downloadWaveFile?id=" + id, destFilePath, null));
	}

	public void uploadAvatar(File avatar, MagicCallback<String> callback) {
		JSONTask task = new JSONTask(host + "/member/uploadAvatar", "Post", listener(callback, PATH));
		task.setParam("avatar", avatar);
		send(task, callback);
	}

	public void downloadAvatarFile(String destFilePath, MagicCallback<File> callback) {
		send(new DownloadTask("/member/downloadAvatarFile", destFilePath, callback), callback);
	}

	public File downloadAvatarFile(String destFilePath) {
		return download(new DownloadTask("/member/downloadAvatarFile", destFilePath, null));
	}

	private void setAccount(JSONTask task, String account, String password, String verification) {
		task.setParam("account", account);
		task.setParam("password", password);
		// Left out when null, so the server sees no field rather than the text null.
		if (verification != null)
			task.setParam("verification", verification);
	}

	private boolean isNetworkConnected() {
		return evnCallback == null || evnCallback.isNetworkConnected();
	}

	// 网络未连接时不发请求
	private void send(Task task, MagicCallback<?> callback) {
		if (isNetworkConnected()) {
			addTask(task);
			return;
		}
		if (log != null)
			log.e(TAG, "网络未连接");
		// Called on the caller's thread before send returns, unlike replies, which arrive on a
		// pool thread.
		callback.onNetworkError(-1, "网络未连接");
	}

	// 在调用者的线程上下载
	private File download(DownloadTask task) {
		if (!isNetworkConnected())
			return null;
		task.magicClient = this;
		task.run();
		// Set only when the reply was a file, so a JSON reply, an error status or a failed
		// connection returns null.
		return task.file;
	}

	private <T> OnTaskFinishedListener listener(final MagicCallback<T> callback, final Parser<T> parser) {
		return new AbstractOnTaskFinishedListener(callback, log) {
			@Override
			public void onTaskFinished(int stateCode, JSONObject json, Task task) {
				// Missing result or msg fields give 0 and an empty string.
				callback.onSuccess(json.optInt("result"), json.optString("msg"), parser.parse(json));
			}
		};
	}

	/**
	 * 回答不是JSON时是文件: 写入destFilePath后交给callback, 其余的回答交给listener
	 */
	private class DownloadTask extends JSONTask {
		private final File dest;
		private final MagicCallback<File> callback;
		private File file;

		DownloadTask(String path, String destFilePath, MagicCallback<File> callback) {
			// host is read here, so a later setHost does not move a task already built. Without a
			// callback there is no listener; with one, a JSON reply gives null as the value.
			super(host + path, callback == null ? null : listener(callback, json -> null));
			this.dest = new File(destFilePath);
			this.callback = callback;
		}

		@Override
		protected Object answer(HttpURLConnection con) throws IOException {
			// application/json;charset=UTF-8 is parsed as usual. Anything else is saved to dest,
			// even a missing Content-Type, which String.valueOf turns into null.
			if (String.valueOf(con.getContentType()).startsWith("application/json"))
				return super.answer(con);
			// getAbsoluteFile gives a bare file name a parent, so there is still a folder to
			// create.
			dest.getAbsoluteFile().getParentFile().mkdirs();
			Files.copy(con.getInputStream(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return file = dest;
		}

		@Override
		public void onTaskFinished(int stateCode, Object obj, Task task) {
			// A saved file goes straight to onSuccess with result 0, skipping the listener and
			// doAfter; anything else takes JSONTask's route.
			if (file != null && callback != null)
				callback.onSuccess(0, "", file);
			else
				super.onTaskFinished(stateCode, obj, task);
		}
	}
}
