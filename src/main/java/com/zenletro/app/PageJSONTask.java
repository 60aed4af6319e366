/*
 * A JSON task that fetches remaining pages. The constructors that take page and pagesize add them
 * as request parameters and force the method to Post. onTaskFinished first runs JSONTask's
 * handling, then parses the body again. When result is 0, doPage reads page, pagesize and
 * pagecount from the response and adds a clone to the client for each later page.
 */
package com.zenletro.app;

import com.zenletro.app.util.StringUtils;

import java.net.HttpURLConnection;
import java.util.Map;

import org.json.JSONObject;

public class PageJSONTask extends JSONTask implements OnTaskFinishedListener<Object>{

	/**
	 * Kept in step with the "page" and "pagesize" request parameters by the paging constructors
	 * and the setters.
	 */
	private int page;
	private int pageSize;

	/**
	 * 这个构造函数默认method为Post
	 */
	public PageJSONTask(String url, int page, int pagesize) {
		super(url);
		this.method = "Post";
		this.page = page;
		this.pageSize = pagesize;
		super.setParam("page", page);
		super.setParam("pagesize", pageSize);
	}

	public PageJSONTask(String url, String method, int page, int pagesize) {
		super(url, method);
		// Overrides the method argument, so whatever is passed here is replaced by Post.
		this.method = "Post";
		this.page = page;
		this.pageSize = pagesize;
		super.setParam("page", page);
		super.setParam("pagesize", pageSize);
	}

	public PageJSONTask(String url, String method, Map<String, Object> params, int page, int pagesize) {
		super(url, method, params);
		this.method = "Post";
		this.page = page;
		this.pageSize = pagesize;
		super.setParam("page", page);
		super.setParam("pagesize", pageSize);
	}

	public PageJSONTask(String url, int page, int pagesize, OnTaskFinishedListener<JSONObject> listener) {
		super(url, listener);
		this.method = "Post";
		this.page = page;
		this.pageSize = pagesize;
		super.setParam("page", page);
		super.setParam("pagesize", pageSize);
	}

	public PageJSONTask(String url, String method, int page, int pagesize,
						OnTaskFinishedListener<JSONObject> listener) {
		super(url, method, listener);
		this.method = "Post";
		this.page = page;
		this.pageSize = pagesize;
		super.setParam("page", page);
		super.setParam("pagesize", pageSize);
	}

	public PageJSONTask(String url, String method, Map<String, Object> params, int page, int pagesize,
						OnTaskFinishedListener<JSONObject> listener) {
		super(url, method, params, listener);
		this.method = "Post";
		this.page = page;
		this.pageSize = pagesize;
		super.setParam("page", page);
		super.setParam("pagesize", pageSize);
	}

	/**
	 * These constructors keep the method as given and set no paging parameters; setPage and
	 * setPageSize can add them later.
	 */
	public PageJSONTask(String url) {
		super(url);
	}

	public PageJSONTask(String url, String method) {
		super(url, method);
	}

	public PageJSONTask(String url, String method, Map<String, Object> params) {
		super(url, method, params);
	}

	public PageJSONTask(String url, OnTaskFinishedListener<JSONObject> listener) {
		super(url, listener);
	}

	public PageJSONTask(String url, String method, OnTaskFinishedListener<JSONObject> listener) {
		super(url, method, listener);
	}

	public PageJSONTask(String url, String method, Map<String, Object> params,
						OnTaskFinishedListener<JSONObject> listener) {
		super(url, method, params, listener);
	}

	@Override
	public void onTaskFinished(int stateCode, Object obj, Task task) {
		// super returns nothing, so the body is parsed again below to decide on paging.
		super.onTaskFinished(stateCode, obj, task);
		try {
			// Any parse or read error is caught below and only printed, so a bad body simply stops
			// paging.
			if (stateCode == HttpURLConnection.HTTP_OK && obj != null && StringUtils.isNotBlank(obj.toString())) {
				JSONObject json = new JSONObject(obj.toString());
				if (json.has("result")) {
					int result = json.getInt("result");
					if (result == 0) {
						doPage(json);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 为剩余的每一页各加入一个任务
	private void doPage(JSONObject json) {
		// All four keys must be present, or nothing is queued.
		if (!json.has("page"))
			return;
		if (!json.has("pagesize"))
			return;
		if (!json.has("pagecount"))
			return;
		if (!json.has("recordcount"))
			return;

		int page = json.optInt("page");
		int pagesize = json.optInt("pagesize");
		int pagecount = json.optInt("pagecount");
		json.optInt("recordcount");
		// Stops when the response already reports the last page or one beyond it.
		if (page >= pagecount)
			return;

		// For example, page 1 with pagecount 4 queues clones for pages 2, 3 and 4, each with the
		// response's pagesize.
		for (int p = page + 1; p <= pagecount; p++) {
			JSONTask jsonTask = this.clone();
			// Sets the values in the clone's params map; its page and pageSize fields are left
			// untouched.
			jsonTask.getParams().put("page", p);
			jsonTask.getParams().put("pagesize", pagesize);
			magicClient.addTask(jsonTask);
		}
	}

	public int getPage() {
		return page;
	}

	/**
	 * Updates the field and the request parameter together so the two stay in step.
	 */
	public void setPage(int page) {
		this.page = page;
		super.setParam("page", page);
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
		super.setParam("pagesize", pageSize);
	}
}
