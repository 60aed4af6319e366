package com.zenletro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** A MagicCallback that tests wait on: each call is queued as "name code" with its value. */
class Answer<T> implements MagicCallback<T> {
	record Call(String name, Object value) {
	}

	/**
	 * Callbacks arrive on worker threads. This queue hands them to the test thread in order, so
	 * one Answer can serve successive requests.
	 */
	private final BlockingQueue<Call> calls = new LinkedBlockingQueue<>();

	public void onSuccess(int stateCode, String message, T t) {
		calls.add(new Call("onSuccess " + stateCode, t));
	}

	public void onFailure(int result, String message, Object detail) {
		calls.add(new Call("onFailure " + result, detail));
	}

	public void onNetworkError(int stateCode, String message) {
		calls.add(new Call("onNetworkError " + stateCode, null));
	}

	public void onJSONObjectFormatError(String jsonStr, String message) {
		calls.add(new Call("onJSONObjectFormatError", jsonStr));
	}

	/** The next call, or null when none comes within the given milliseconds. */
	Call next(long millis) throws InterruptedException {
		return calls.poll(millis, TimeUnit.MILLISECONDS);
	}

	/** The name of the next call. */
	String call() throws InterruptedException {
		Call call = next(10000);
		assertNotNull("no callback", call);
		return call.name();
	}

	/** The value of the next call, which must be a success. */
	@SuppressWarnings("unchecked")
	T value() throws InterruptedException {
		Call call = next(10000);
		assertNotNull("no callback", call);
		// Result 0 is the only success value accepted.
		assertEquals("onSuccess 0", call.name());
		return (T) call.value();
	}
}
