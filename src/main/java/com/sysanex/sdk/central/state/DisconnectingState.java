/*
 * Marks the central as disconnecting; it holds the connection weakly, and a failure in this state
 * is reported as a disconnection on that connection.
 */
package com.sysanex.sdk.central.state;

import com.sysanex.sdk.connection.BLEConnection;

import java.lang.ref.WeakReference;

//class that implements DisconnectingState for CentralState
public class DisconnectingState implements CentralState {
	
	private final String TAG = "DisconnectingState";

	private WeakReference<BLEConnection> connectionRef;
	
	public DisconnectingState(BLEConnection bleConnection) {
		connectionRef = new WeakReference<>(bleConnection);
	}

	@Override
	public CentralState setBLEConnection(BLEConnection bleConnection) {
		connectionRef = new WeakReference<>(bleConnection);
		return this;
	}
	
	@Override
	public void invokeFailCallback() {
		// A connection that has already been collected gets no notice; otherwise it is told it has
		// disconnected.
		BLEConnection connection = connectionRef.get();
		if (connection != null) {
			connection.notifyDisconnection();
		}
	}
	
	public String toString() {
		return TAG;
	}
}
