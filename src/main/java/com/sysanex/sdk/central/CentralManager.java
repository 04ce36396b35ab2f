package com.sysanex.sdk.central;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

import com.sysanex.sdk.peripheral.OnConnectListener;
import com.sysanex.sdk.peripheral.Peripheral;
import com.sysanex.sdk.peripheral.PeripheralScanListener;
import com.sysanex.sdk.utils.Log;

import java.lang.ref.WeakReference;

/**
 * The BLE Central manager class
 *
 */
public final class CentralManager {
    /*
    Singleton object
     */

	private static volatile CentralManager instance;

	/**
	 * Create a single instance of the CentralManager object.
	 * 
	 * @return CentralManager object
	 */
	public static synchronized CentralManager getInstance() {
		// Both getInstance overloads share this one instance, so whichever runs first picks the
		// constructor. When it is created here, there is no context and no delegate until
		// init(Context) is called.
		if (instance == null) {
			synchronized (CentralManager.class) {
				if (instance == null) {
					instance = new CentralManager();
				}
			}
		}
		return instance;
	}

	private final String LOG_TAG = CentralManager.class.getSimpleName();

	/**
	 * Held weakly so the manager does not keep the context alive. Once it is collected,
	 * context-dependent methods return false or null, or report onError. Before init it holds no
	 * context, which reads the same way.
	 */
	private WeakReference<Context> contextRef = new WeakReference<Context>(null);
	
	/**
	 * Kept only so startScanning can check that a listener was set and is still reachable. The
	 * delegate holds its own plain reference to the listener.
	 */
	private WeakReference<PeripheralScanListener> scanListenerRef;

	private boolean isScanning;

	private Central managerDelegate;

	private CentralManager() {
	}

	/**
	 * Create a single instance of the CentralManager object.
	 * 
	 * @param context
	 *            Context object
	 * @deprecated you must call getInstance(void) instead.
	 */
	@Deprecated
	private CentralManager(Context context) {
		Log.d(LOG_TAG, "constructor() is called...");

		contextRef = new WeakReference<Context>(context);

		internalInit();
	}

	/**
	 * Create a single instance of the CentralManager object.
	 * 
	 * @param context
	 *            Context object
	 * @return CentralManager object
	 * @deprecated you must call getInstance(void) instead.
	 */
	@Deprecated
	public synchronized static CentralManager getInstance(Context context) {
		if (instance == null) {
			synchronized (CentralManager.class) {
				if (instance == null) {
					instance = new CentralManager(context);
				}
			}
		}
		return instance;
	}

	/**
	 * Initialize the CentralManager object.
	 * 
	 * @param context
	 *            Context object
	 */
	public synchronized void init(Context context) {
		// Each call builds a new delegate from the given context and replaces the old one. The old
		// delegate is closed first, so a scan must be started again.
		close();
		contextRef = new WeakReference<Context>(context);
		internalInit();
	}

	/**
	 * The common initialization method.
	 */
	private void internalInit() {
		// When the context is null, the current delegate, possibly none, is left unchanged.
		if (contextRef.get() == null) {
			return;
		}
		managerDelegate = new CentralManagerDelegate(contextRef.get());
	}

	/**
	 * Configure PeripheraScanListener. if you want PeripheraScanListener to
	 * raise scanned Peripheral to you, make sure that you must call this method
	 * ahead of further progress. The listener is held by a weak reference here.
	 * 
	 * @param peripheralScanListener
	 *            PeripheralScanListener
	 */
	public synchronized void setPeripheralScanListener(
			PeripheralScanListener peripheralScanListener) {
		scanListenerRef = new WeakReference<PeripheralScanListener>(
				peripheralScanListener);

		// Requires init(Context) to have created the delegate first.
		if (managerDelegate == null)
			throw new IllegalStateException("managerDelegate is null");

		managerDelegate.setPeripheralScanListener(peripheralScanListener);
	}

	/**
	 * Start scanning from Peripheral. we recommend that you call this method
	 * only after bluetooth is turned ON.
	 */
	public synchronized boolean startScanning() {
		// A listener that has been collected fails this check just like one that was never set.
		if (scanListenerRef == null || scanListenerRef.get() == null) {
			throw new IllegalStateException(
					"PeripheralSca" +
					"nListener is null. It must be set ahead of further progress...");
		}

		// A repeated start reports success and does not restart the delegate.
		if (isScanning == true) {
			return true;
		}

		try {
			if (managerDelegate != null) {
				managerDelegate.startScanning();
			}
		} catch (Exception e) {
			// On failure the flag stays false, so a later call tries again.
			Log.d(LOG_TAG, "startScanning() : exception : " + e.getMessage());

			return false;
		}
		isScanning = true;

		return true;
	}

	/**
	 * Stop scanning from Peripheral.
	 */
	public synchronized void stopScanning() {
		// The flag is cleared even when there is no delegate, so isScanning() reports false after
		// any stop.
		isScanning = false;

		if (managerDelegate != null) {
			managerDelegate.stopScanning();
		}
	}

	/**
	 * Check whether it is scanning or not.
	 * 
	 * @return boolean true if it is scanning, otherwise false
	 */
	public synchronized boolean isScanning() {
		return isScanning;
	}

	/**
	 * Destroy ManagerDelegate invoking.
	 */
	public synchronized void close() {
		// The delegate stops the scan, so a later startScanning() must start it again.
		isScanning = false;

		try {
			if (managerDelegate != null) {
				managerDelegate.close();
			}
		} catch (Exception e) {
			// Exceptions from the delegate's close are logged and swallowed, never rethrown.
			Log.d(LOG_TAG, "destroy() : exception : " + e.getMessage());
		}
	}

	/**
	 * Check whether it supports BLE or not.
	 * 
	 * @return boolean true if it supports BLE, otherwise false
	 */
	public synchronized boolean isBLESupported() {
		Log.d(LOG_TAG, "isBLESupported() : context : "
				+ String.valueOf(contextRef.get()));

		if (contextRef.get() == null) {
			return false;
		}

		return contextRef
				.get()
				.getPackageManager()
				.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
	}

	/**
	 * Check whether it supports Bluetooth enabled or not.
	 * 
	 * @return boolean true if it is Bluetooth enabled, otherwise false
	 */
	public synchronized boolean isBluetoothEnabled() {
		// Both permissions must be granted before the adapter is queried.
		if (checkPermissionsAndService() == false) {
			Log.d(LOG_TAG,
					"isBluetoothEnabled() : AndroidManifest.xml does not contain android.permission.BLUETOOTH or android.permission.BLUETOOTH_ADMIN permissions. BeaconService may be also not declared in AndroidManifest.xml.");

			return false;
		}

		if (contextRef.get() == null) {
			return false;
		}

		// A null adapter, as on hardware without Bluetooth, reports false.
		BluetoothAdapter btAdapter = ((BluetoothManager) contextRef.get()
				.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();

		if (btAdapter != null && btAdapter.isEnabled()) {
			return true;
		}
		return false;
	}

	private boolean checkPermissionsAndService() {
		if (contextRef.get() == null) {
			return false;
		}

		Context context = contextRef.get();
		PackageManager packageManager = contextRef.get().getPackageManager();
		int result1 = packageManager.checkPermission(
				Manifest.permission.BLUETOOTH, context.getPackageName());
		int result2 = packageManager.checkPermission(
				Manifest.permission.BLUETOOTH_ADMIN, context.getPackageName());

		if ((result1 == PackageManager.PERMISSION_GRANTED)
				&& (result2 == PackageManager.PERMISSION_GRANTED)) {
			return true;
		}
		return false;
	}

	/**
	 * Connect to the peripheral.
	 *
	 * @param peripheral
	 *            Peripheral to connect to
	 * @param connectListener
	 *            OnConnectListener for callback
	 */
	public synchronized void connect(Peripheral peripheral,
			OnConnectListener connectListener) {
		Log.d(LOG_TAG, "connect() : peripheral " + peripheral
				+ ", listener : " + connectListener);

		if (contextRef.get() == null) {
			connectListener.onError(peripheral);
			return;
		}
		
		// A missing delegate is reported through onError rather than an exception, so
		// connectListener must not be null.
		if (managerDelegate == null) {
			connectListener.onError(peripheral);
		} else {
			managerDelegate.connect(peripheral, connectListener);
		}
	}

	/**
	 * Disconnect from the connected Peripheral.
	 */
	public synchronized void disconnect() {
		Log.d(LOG_TAG, "disconnect() is called...");

		if (managerDelegate != null) {
			managerDelegate.disconnect();
		}
	}

	/**
	 * Connect to the peripheral with delay. 
	 * that is, it will try to connect to the peripheral after any delay.
	 *
	 * @param peripheral			Peripheral to connect to
	 * @param connectListener		OnConnectListener for callback
	 */
	public synchronized void connectWithDelay(Peripheral peripheral, OnConnectListener connectListener) {
		Log.d(LOG_TAG, "connectWithDelay() : peripheral " + peripheral
				+ ", listener : " + connectListener);
	
		if (contextRef.get() == null) {
			connectListener.onError(peripheral);
			return;
		}
		
		if (managerDelegate == null) {
			connectListener.onError(peripheral);
		} else {
			managerDelegate.connectWithDelay(peripheral, connectListener);
		}
	}

	/**
	 * Disconnect to the peripheral with delay. 
	 * that is, it will try to disconnect to the peripheral after any delay.
	 *
	 */
	public synchronized void disconnectWithDelay() {
		Log.d(LOG_TAG, "disconnectWithDelay() is called...");

		if (managerDelegate != null) {
			managerDelegate.disconnectWithDelay();
		}
	}

	/**
	 * Get BluetoothGattWriter.
	 * 
	 * @return BluetoothGattWriter
	 */
	public synchronized BluetoothGattWriter getBluetoothGattWriter() {
		// Null until init(Context) has created a delegate.
		if (managerDelegate == null) {
			return null;
		}

		return managerDelegate.getBluetoothGattWriter();
	}

	/**
	 * Check whether it is connected or not.
	 * 
	 * @return boolean true connected status, otherwise false
	 */
	public synchronized boolean isConnected() {
		if (contextRef.get() == null) {
			return false;
		}
		if (managerDelegate == null) {
			return false;
		}

		return managerDelegate.isConnected();
	}

	/**
	 * Get peripheral from LRU Cache
	 * 
	 * @param address
	 *            address of the peripheral
	 * @return Peripheral
	 */
	public synchronized Peripheral getPeripheral(String address) {
		Log.d(LOG_TAG, "getPeripheral() : BD ADDRESS : " + address);

		// Lookup only, no scan. The result is null when the context is gone, there is no delegate,
		// or the address was never cached.
		if (contextRef.get() == null)
			return null;
		if (managerDelegate != null) {
			return managerDelegate.getPeripheral(address);
		}

		return null;
	}
}
