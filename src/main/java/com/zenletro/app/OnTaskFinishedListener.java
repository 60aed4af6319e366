/*
 * Completion hook that receives the state code, the typed result and the finished task.
 */
package com.zenletro.app;

public interface OnTaskFinishedListener<T> {
	public void onTaskFinished(int stateCode, T t, Task task);
}
