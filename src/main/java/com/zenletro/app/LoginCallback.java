/*
 * Adds login success and failure notifications to the general callback.
 */
package com.zenletro.app;

public interface LoginCallback extends MagicCallback {
	void onLoginSuccess();
	void onLoginFailure(int result, String message);
}
