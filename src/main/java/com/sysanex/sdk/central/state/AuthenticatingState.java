/*
 * Marks the central as authenticating; failure callbacks are ignored, and setting a connection
 * returns this same state without keeping the connection.
 */
package com.sysanex.sdk.central.state;

import com.sysanex.sdk.connection.BLEConnection;

//class that implements AuthenticatingState for CentralState
public class AuthenticatingState implements CentralState  {
	
	private final String TAG = "AuthenticatingState";
	
	public String toString() {
		return TAG;
	}
	
	@Override
	public void invokeFailCallback() {
		return;
	}

	@Override
	public CentralState setBLEConnection(BLEConnection bleConnection) {
		return this;
	}

}
