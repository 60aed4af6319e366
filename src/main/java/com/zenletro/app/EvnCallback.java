/*
 * Hooks to the host environment: network state, system, device and app details, location, and
 * string storage by key.
 */
package com.zenletro.app;

public interface EvnCallback {
	boolean isNetworkConnected();

	String getSystem();

	String getSystemVersion();

	String getDeviceModel();

	int getAppid();

	String getAppVersion();

	String getFirmwareVersion();

	double getLongitude();

	double getLatitude();

	String getString(String key);

	String setString(String key, String value);
}
