/*
 * Marks the central as authenticated; failure callbacks are ignored, and setting a connection
 * returns this same state without keeping the connection.
 */
package com.sysanex.sdk.central.state;

import com.sysanex.sdk.connection.BLEConnection;

//class that implements AuthenticatedState for CentralState
public class AuthenticatedState implements CentralState {
	
	private final String TAG = "AuthenticatedState";
	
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
