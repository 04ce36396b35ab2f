/*
 * Opens a fresh BLE connection to a peripheral. When called, it builds a new BLEConnection from
 * the context, peripheral, listener, executor and state provider it was given, hands it to an
 * optional listener, and posts connect() to the main thread. If the earlier connection it was
 * given is still alive, that connection's disconnect() is posted first.
 */
package com.sysanex.sdk.central.task;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sysanex.sdk.central.CentralStateProvider;
import com.sysanex.sdk.connection.BLEConnection;
import com.sysanex.sdk.peripheral.Peripheral;

import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledExecutorService;

//Class that implements ConnectTask class
public class ConnectTask implements Callable<BLEConnection> {

	/**
	 * Set through setOnConnectListener; it must be set before call() runs to receive the new
	 * connection.
	 */
	private OnConnectListener onConnectListener;
	
	/**
	 * Every input is held weakly; any that has already been collected is passed on as null to the
	 * new connection.
	 */
	private WeakReference<Context> contextRef;
	private WeakReference<Peripheral> peripheralRef;
	private WeakReference<com.sysanex.sdk.peripheral.OnConnectListener> listenerRef;
	private WeakReference<ScheduledExecutorService> executorService;
	private WeakReference<CentralStateProvider> providerRef;
    private WeakReference<BLEConnection> bleConnectionRef;
	
	public ConnectTask(BLEConnection bleConnection, Context context, Peripheral peripheral, com.sysanex.sdk.peripheral.OnConnectListener listener, 
						ScheduledExecutorService executorService, CentralStateProvider provider) {
		this.bleConnectionRef = new WeakReference<>(bleConnection);
		this.contextRef = new WeakReference<>(context);
		this.peripheralRef = new WeakReference<>(peripheral);
		this.listenerRef = new WeakReference<>(listener);
		this.executorService = new WeakReference<>(executorService);
		this.providerRef = new WeakReference<>(provider);
	}
	
	/**
	 * Returns the new connection at once; the connecting itself happens later on the main thread.
	 */
	public BLEConnection call() throws Exception {
		final BLEConnection bleConnection = bleConnectionRef.get();
		if (bleConnection == null) {
			final BLEConnection newConnection = new BLEConnection(contextRef.get(), peripheralRef.get(), listenerRef.get(), executorService.get(), providerRef.get());
			
			if (onConnectListener != null)
				onConnectListener.onConnected(newConnection);
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					newConnection.connect();
				}
			});
			return newConnection;
		} else {
			// Both posts go to the same main looper queue, so the old connection's disconnect runs
			// before the new connection's connect.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					bleConnection.disconnect();
				}
			});
			
			
			final BLEConnection newConnection = new BLEConnection(contextRef.get(), peripheralRef.get(), listenerRef.get(), executorService.get(), providerRef.get());
			// The listener is called on the thread running call(), before connect is posted.
			if (onConnectListener != null)
				onConnectListener.onConnected(newConnection);
			
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					newConnection.connect();
				}
			});
			return newConnection;
		}
	}
	
	// Interface that receives the new connection before it starts connecting
	public interface OnConnectListener {
		void onConnected(BLEConnection bleConnection);
	}
	
	//sets the listener that receives the new connection
	public void setOnConnectListener(OnConnectListener onConnectListener) {
		this.onConnectListener = onConnectListener;
	}
	
}
