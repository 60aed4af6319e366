/*
 * Logging sink with info, debug and error levels, each taking a tag.
 */
package com.zenletro.app;

public interface Log {
	void i(String tag, String message);
	void d(String tag, String message);
	void e(String tag, String error);
}
