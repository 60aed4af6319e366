/*
 * Outcome callback: success carries a typed payload, while server failure, network error and
 * malformed JSON each get their own handler.
 */
package com.zenletro.app;

public interface MagicCallback<T> {
	void onSuccess(int stateCode, String message, T t);
	void onFailure(int result, String message, Object detail);
	void onNetworkError(int stateCode, String message);
	void onJSONObjectFormatError(String jsonStr, String message);
}
