/*
 * Marks the central as changing several peripheral properties; the fail callback does nothing, and
 * setting a connection returns this same state without storing it.
 */
package com.sysanex.sdk.central.state;

import com.sysanex.sdk.connection.BLEConnection;

//class that implements ChangingMultiplePropertyState for CentralState
public class ChangingMultiplePropertyState implements CentralState {
	
	private final String TAG = "ChangingMultiplePropertyState";
	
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
