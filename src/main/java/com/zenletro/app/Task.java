/*
 * Base for queued units of work that can chain one follow-up task. A subclass calls doAfter when
 * done, which hands after to its MagicClientImp through addTask.
 */
package com.zenletro.app;

/**
 * 队列中的一个任务, 由MagicClientImp.addTask在工作线程上执行
 */
public abstract class Task implements Runnable {
	protected MagicClientImp magicClient;
	protected Task after;
	protected OnTaskFinishedListener taskFinishedListener;

	public MagicClientImp getMagicClient() {
		return magicClient;
	}

	/**
	 * 本任务完成后再执行after
	 */
	public void setAfter(Task after) {
		this.after = after;
	}

	protected void doAfter() {
		// A null after ends the chain; otherwise magicClient must already be set.
		if (after != null)
			magicClient.addTask(after);
	}
}
