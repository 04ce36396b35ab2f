/*
 * Marks the central as changing one peripheral property; it holds the connection it is given
 * weakly and replaces it in setBLEConnection, while the fail callback does nothing.
 */
package com.sysanex.sdk.central.state;

import com.sysanex.sdk.connection.BLEConnection;

import java.lang.ref.WeakReference;

//class that implements ChangingSinglePropertyState for CentralState
public class ChangingSinglePropertyState implements CentralState {
	
	private final String TAG = "ChangingSinglePropertyState";

	/**
	 * The reference is weak, so this state never keeps a connection alive by itself.
	 */
	private WeakReference<BLEConnection> connectionRef;
	
	public ChangingSinglePropertyState(BLEConnection bleConnection) {
		connectionRef = new WeakReference<>(bleConnection);
	}
	
	@Override
	public CentralState setBLEConnection(BLEConnection bleConnection) {
		connectionRef = new WeakReference<>(bleConnection);
		return this;
	}

	@Override
	public String toString() {
		return TAG;
	}

	@Override
	public void invokeFailCallback() {
		return;
	}

}
