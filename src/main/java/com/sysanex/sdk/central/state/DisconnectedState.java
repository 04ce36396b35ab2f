/*
 * Marks the central as disconnected; the fail callback does nothing and, unlike the other states,
 * setBLEConnection returns null rather than a state.
 */
package com.sysanex.sdk.central.state;

import com.sysanex.sdk.connection.BLEConnection;

//class that implements DisconnectedState for CentralState
public class DisconnectedState implements CentralState {

	private final String TAG = "DisconnectedState";
	
	public String toString() {
		return TAG;
	}
	
	@Override
	public void invokeFailCallback() {
		return;
	}

	@Override
	public CentralState setBLEConnection(BLEConnection bleConnection) {		
		return null;
	}

}
