package com.sysanex.sdk.central;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import androidx.collection.LruCache;

import com.sysanex.sdk.Proximity;
import com.sysanex.sdk.central.state.AuthenticatedState;
import com.sysanex.sdk.central.state.AuthenticatingState;
import com.sysanex.sdk.central.state.CentralState;
import com.sysanex.sdk.central.state.ChangingMultiplePropertyState;
import com.sysanex.sdk.central.state.ChangingSinglePropertyState;
import com.sysanex.sdk.central.state.ConnectedState;
import com.sysanex.sdk.central.state.ConnectingState;
import com.sysanex.sdk.central.state.DisconnectedState;
import com.sysanex.sdk.central.state.DisconnectingState;
import com.sysanex.sdk.central.task.ConnectTask;
import com.sysanex.sdk.central.task.DisconnectTask;
import com.sysanex.sdk.connection.BLEConnection;
import com.sysanex.sdk.peripheral.OnConnectListener;
import com.sysanex.sdk.peripheral.Peripheral;
import com.sysanex.sdk.peripheral.PeripheralScanListener;
import com.sysanex.sdk.utils.Log;
import com.sysanex.sdk.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The BLE Central manager delegate class
 *
 */
public final class CentralManagerDelegate implements Central, CentralStateProvider {
	private final String LOG_TAG = CentralManagerDelegate.class.getSimpleName();

	private ScheduledExecutorService executorService;
	
	/**
	 * Core size of each pool. connect() and connectWithDelay() each shut down the previous pool,
	 * then create a new pool of this size and assign it to executorService.
	 */
	private final int CORE_THREAD_POOL_SIZE = 5;

	/**
	 * Delay in milliseconds before the delayed connect and disconnect tasks run.
	 */
	private final int TASK_DELAY_TIME = 500;
	
	/**
	 * LruCache without a sizeOf override counts one unit per entry. So this caps the cache at 2 *
	 * 1024 * 1024 = 2,097,152 peripherals, not bytes.
	 */
	private final int cacheSize = 2 * 1024 * 1024;

	/* Context reference */
	private WeakReference<Context> contextRef;
	
	/* Bluetooth adapter reference */
	private WeakReference<BluetoothAdapter> btAdapterRef;
	
	/* flag that indicates whether to force Bluetooth on or not. */
	private boolean forceBTOn;
	 
	/* PeripheralScanListener */
	private PeripheralScanListener peripheralScanListener;

	/* iBeacon prefix */
	private final byte ibeacon[] = { 0x02, 0x01, 0x06, 0x1A, (byte) 0xFF, 0x4C,
			0x00, 0x02, 0x15 };
	
	/* cache for Peripheral */
	private LruCache<String, Peripheral> peripheralCache = new LruCache<String, Peripheral>(cacheSize) ;
	
	/* Current connection; set by connect() or by the delayed connect task. */
	private BLEConnection bleConnection;
	
	private CentralState currentState;
	private ChangingMultiplePropertyState cmpState;
	private ChangingSinglePropertyState cspState;
	private ConnectingState connectingState;
	private ConnectedState connectedState;
	private DisconnectingState disconnectingState;
	private DisconnectedState disconnectedState;
	private AuthenticatingState authenticatingState;
	private AuthenticatedState authenticatedState;
	
	/**
	 * Each state is created once, and the null checks keep existing objects on repeated calls.
	 * connectingState, disconnectingState and cspState receive bleConnection, which is still null
	 * during construction. connect() later passes the real connection to connectingState. A fresh
	 * delegate starts in disconnectedState.
	 */
	private void createStates() {
		if (connectingState == null) {
			connectingState = new ConnectingState(bleConnection);
		}
		
		if (connectedState == null) {
			connectedState = new ConnectedState();
		}
		
		if (disconnectingState == null) {
			disconnectingState = new DisconnectingState(bleConnection);
		}
		
		if (disconnectedState == null) {
			disconnectedState = new DisconnectedState();
		}
		
		if (authenticatingState == null) {
			authenticatingState = new AuthenticatingState();
		}
		
		if (authenticatedState == null) {
			authenticatedState = new AuthenticatedState();
		}
		
		if (cmpState == null) {
			cmpState = new ChangingMultiplePropertyState();
		}
		
		if (cspState == null) {
			cspState = new ChangingSinglePropertyState(bleConnection);
		}
		
		if (currentState == null) {
			currentState = disconnectedState;
		}
	}
	
	/**
	 * Constructs a manager delegate object.
	 * 
	 * @param context
	 *            Context object
	 */
	public CentralManagerDelegate(Context context) {
		contextRef = new WeakReference<Context>(context);
		// The adapter is null on devices without Bluetooth. In that case the guarded scan calls
		// below do nothing.
		btAdapterRef = new WeakReference<BluetoothAdapter>(BluetoothAdapter.getDefaultAdapter());

		createStates();
	}

	/**
	 * Configure PeripheraScanListener. if you want PeripheraScanListener to
	 * raise scanned Peripheral to you, make sure that you must call this method
	 * ahead of further progress.
	 * 
	 * @param peripheralScanListener
	 *            PeripheralScanListener
	 */
	@Override
	public void setPeripheralScanListener(
			PeripheralScanListener peripheralScanListener) {
		this.peripheralScanListener = peripheralScanListener;
	}
	
	/**
	 * Initiate peripheral scanning. Underlying OS, this method collect the
	 * available remote Peripheral. for this, bluetooth must be already turned
	 * ON.
	 */
	@Override
	public void startScanning() {
		Log.d(LOG_TAG, "startScanning() : btAdapter : "
				+ String.valueOf(btAdapterRef.get()) + ", context : "
				+ String.valueOf(contextRef.get()));
		
		if (peripheralScanListener == null) {
			throw new IllegalStateException(
					"PeripheralScanListener must be configured for further progress...");
		}
		// Cleared so that stopScanning will not disable an adapter this call did not turn on. Any
		// earlier scan is stopped first, so the same callback is not left registered twice.
		forceBTOn = false;
		stopBTFunction();
		
		if (btAdapterRef.get() != null) {
			btAdapterRef.get().startLeScan(leScanCallback);
		}
	}

	@Override
	public void startScanning(boolean forceBTOn) {
		Log.d(LOG_TAG, "startScanning(boolean) : btAdapter : "
				+ String.valueOf(btAdapterRef.get()) + ", context : "
				+ String.valueOf(contextRef.get()));
		
		if (peripheralScanListener == null) {
			throw new IllegalStateException(
					"PeripheralScanListener must be configured for further progress...");
		}
		
		// Only turnOnBT sets forceBTOn, to the result of enable(). Bluetooth that was already on,
		// a missing adapter or a failed enable therefore leave nothing for stopScanning to turn off.
		this.forceBTOn = false;
		if (forceBTOn) {
			turnOnBT();
		}
		
		stopBTFunction();
		if (btAdapterRef.get() != null) {
			btAdapterRef.get().startLeScan(leScanCallback);
		}
	}

	/**
	 * Finish peripheral scanning.
	 */
	@Override
	public void stopScanning() {
		Log.d(LOG_TAG, "stopScanning() is called...");
		
		// Bluetooth that was enabled for a forced scan is turned off again. Clearing the flag
		// keeps a second stop from repeating this.
		if (forceBTOn) {
			btAdapterRef.get().disable();
			forceBTOn = false;
		}

		stopBTFunction();
	}

	/**
	 * Cancel device discovery and stop LE scanning.
	 */
	private void stopBTFunction() {
		Log.d(LOG_TAG, "stopBTFunction() is called...");

		/* Check that it is inquiring */
		if (isDiscovering() == true) {
			/* Cancel the current device discovery process */
			if (btAdapterRef.get() != null) {
				btAdapterRef.get().cancelDiscovery();
			}
		}

		/* LeScan stop */
		if (btAdapterRef.get() != null) {
			btAdapterRef.get().stopLeScan(leScanCallback);
		}
	}

	/**
	 * Stop scanning, clear the scan listener and shut down the executor
	 * service.
	 */
	@Override
	public void close() {
		Log.d(LOG_TAG, "close() is called...");
		
		// Scanning stops before the listener is dropped. A callback that still arrives afterwards
		// only updates the cache.
		stopScanning();

		peripheralScanListener = null;

		/* LeScan stop */
		if (btAdapterRef.get() != null) {
			Log.d(LOG_TAG, "_btAdapter.stopLeScan()");
			btAdapterRef.get().stopLeScan(leScanCallback);
		}
		
		// This can block the caller for up to 60 seconds.
		shutdownExecutorService();
	}

	/* call back when a specific device is discovered */
	private final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
		/**
		 * Called when a specific device is discovered.
		 * 
		 * @param device
		 *            discovered device. name, address, scan record can be also
		 *            obtained can be obtained by this parameter.
		 * @param rssi
		 *            The RSSI signal strength value in dBm. The absolute value
		 *            of the number indicates the signal strength, and sign
		 *            indicates the physical gain of the connection. if the
		 *            value of rssi is minus, it means the loss of the signal
		 *            strength.
		 * @param scanRecord
		 *            Original data that particular device advertises. The
		 *            representation of advertising records follows the
		 *            Bluetooth Core Specification. This is referenced for
		 *            extracting proximityUUID, major, minor, etc.
		 */
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			Log.d(LOG_TAG, "onLeScan() : device : " + device.getName()
					+ ", address : " + device.getAddress());

			// The cache is keyed by device address. On a hit, the cached object is updated in
			// place and its observers are notified, so holders of it see the new values. The
			// listener always receives the cached instance.
			Peripheral peripheral = peripheralCache.get(device.getAddress());
			if (peripheral == null) {
				Log.d(LOG_TAG, "onLeScan() : cache not hit!!!");

				peripheral = getPeripheralFromLeScan(device, rssi, scanRecord);
				peripheralCache.put(device.getAddress(), peripheral);
			} else {
				Log.d(LOG_TAG, "onLeScan() : cache hit!!!");
				
				Peripheral scannedPeripheral = getPeripheralFromLeScan(device, rssi, scanRecord);
				
				peripheral.setBdName(scannedPeripheral.getBDName());
				peripheral.setMinor(scannedPeripheral.getMinor());
				peripheral.setMajor(scannedPeripheral.getMajor());
				peripheral.setMeasuredPower(scannedPeripheral.getMeasuredPower());
				peripheral.setDistance(scannedPeripheral.getDistance());
				peripheral.setRssi(rssi);
				peripheral.setScanRecord(scanRecord);
				peripheral.setProximityUUID(scannedPeripheral.getProximityUUID());
				peripheral.setProximity(scannedPeripheral.getProximity());
				peripheral.updateObservers();
			}

			if (peripheralScanListener != null) {
				peripheralScanListener.onPeripheralScan(
						CentralManagerDelegate.this, peripheral);
			}
		}
	};

	/**
	 * Method to shut down the ExecutorService instance.
	 */
	private void shutdownExecutorService() {
		Log.d(LOG_TAG, "shutdownExecutorService() is called...");
		if (executorService != null) {
			executorService.shutdown();
			try {
				// Queued tasks get up to 30 s to finish. Then running tasks are interrupted and
				// given another 30 s, so the total wait can reach 60 s.
				if (!executorService.awaitTermination(30, TimeUnit.SECONDS)) {
					executorService.shutdownNow();
				}

				if (!executorService.awaitTermination(30, TimeUnit.SECONDS)) {
					Log.d(LOG_TAG, "ExecutorService did not terminate");
				}
			} catch (InterruptedException ie) {
				executorService.shutdownNow();
				// Restores the interrupt status for the caller after forcing shutdown.
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * Turn on BT
	 * 
	 * @return boolean true BT is turned on or already turned on otherwise false
	 */
	private boolean turnOnBT() {
		Log.d(LOG_TAG, "turnOnBT() is called...");
		if (btAdapterRef.get() != null) {
			// When the adapter is already on, this returns true without changing forceBTOn.
			if (btAdapterRef.get().isEnabled())
				return true;
			else
				return forceBTOn = btAdapterRef.get().enable();
		}

		return false;
	}

	/**
	 * Check whether this device is discovering inquiry or not.
	 * 
	 * @return boolean true in case that this device is inquiring, otherwise
	 *         false
	 */
	private boolean isDiscovering() {
		return (btAdapterRef.get() != null && btAdapterRef.get()
				.isDiscovering());
	}
	
	/**
	 * Check that this is iBeacon or not.
	 *
     * @param scanRecord    raw data from these type device
	 * @return boolean true if it is iBeacon, otherwise false
	 */
	private boolean isIBeacon(byte[] scanRecord) {
		// Records shorter than the prefix cannot match. A match needs every prefix byte to be
		// equal at the same index.
		if (scanRecord == null || scanRecord.length < ibeacon.length)
			return false;

		for (int i = 0, len = ibeacon.length; i < len; i++) {
			if (scanRecord[i] != ibeacon[i]) {
				return false;
			}
		}

		return true;
	}
	
	/**
	 * Get the peripheral from LeScan
	 * 
	 * @param device	BluetoothDevice
	 * @param rssi	rssi value
	 * @param scanRecord	raw scan record
	 * @return peripheral
	 */
	private Peripheral getPeripheralFromLeScan(BluetoothDevice device, int rssi,
			byte[] scanRecord) {
		/* proximityUUID, major, minor and measured power end at byte 29 */
		if (scanRecord == null || scanRecord.length < 30) {
			// Short or missing records still yield a Peripheral: empty UUID, major and minor 0,
			// distance -1.0 and Proximity.Unknown. The scan callback therefore never caches null.
			Log.d(LOG_TAG, "getPeripheralFromLeScan() : rssi : " + rssi
					+ ", scanRecord too short, addr : " + device.getAddress());

			return new Peripheral(device, "", device.getName(),
					device.getAddress(), 0, 0, 0, rssi,
					Proximity.Unknown, scanRecord, System.currentTimeMillis(), -1.0, false);
		}

		String scanRecordAsHex = Utils.toString(scanRecord);

		Log.d(LOG_TAG, "getPeripheralFromLeScan() : rssi : " + rssi
				+ ", scanRecord : " + scanRecord.toString()
				+ ", scanRecordAsHex : " + scanRecordAsHex + ", addr : "
				+ device.getAddress());

		// Read as two hex characters per byte, characters 18 to 50 are bytes 9 to 24. These are
		// the 16 bytes after the 9-byte prefix, split into groups of 8, 4, 4, 4 and 12 characters.
		String proximityUUID = String.format("%s-%s-%s-%s-%s",
				scanRecordAsHex.substring(18, 26),
				scanRecordAsHex.substring(26, 30),
				scanRecordAsHex.substring(30, 34),
				scanRecordAsHex.substring(34, 38),
				scanRecordAsHex.substring(38, 50));

		// High byte first: bytes 0x01 and 0x02 give 1 * 256 + 2 = 258. Minor below follows the
		// same rule.
		int major = Utils.unsignedByteToInt(scanRecord[25]) * 256
				+ Utils.unsignedByteToInt(scanRecord[26]);

		int minor = Utils.unsignedByteToInt(scanRecord[27]) * 256
				+ Utils.unsignedByteToInt(scanRecord[28]);

		// Kept as a signed byte and passed to getDistance together with the rssi.
		byte measuredPower = scanRecord[29];
		
		double distance = Utils.getDistance(rssi, measuredPower);
		
		// The fields above are read from fixed offsets whether or not the prefix matches. This
		// flag is the only sign that the record is an iBeacon record.
		boolean isIBeacon = isIBeacon(scanRecord);
		
		Proximity proximity;
		// Negative is Unknown, 0 to 0.5 is Immediate, above 0.5 up to 3.0 is Near, and anything
		// else is Far. For example, 0.5 is Immediate and 2.0 is Near. NaN fails every comparison
		// and ends up Far.
		if (distance < 0.0) {
			proximity = Proximity.Unknown;
		} else if (distance >= 0.0 && distance <= 0.5) {
			proximity = Proximity.Immediate;
		} else if (distance > 0.5 && distance <=3.0) {
			proximity = Proximity.Near;
		} else {
			proximity = Proximity.Far;
		}

		Log.d(LOG_TAG, "proximityUUID:" + proximityUUID + ", major:" + major
				+ ", minor:" + minor + ", measuredPower:" + measuredPower
				+ ", proximity:" + proximity + ", iBeacon : " + isIBeacon);

		return new Peripheral(device, proximityUUID, device.getName(),
				device.getAddress(), major, minor, measuredPower, rssi,
				proximity, scanRecord, System.currentTimeMillis(), distance, isIBeacon);
	}

	/**
	 * Connect to the peripheral. An existing connection is disconnected first.
	 *
	 * @param peripheral
	 *            Peripheral to connect to
	 * @param connectListener
	 *            OnConnectListener for callback
	 */
	@Override
	public boolean connect(Peripheral peripheral,
			OnConnectListener connectListener) {
		if (bleConnection == null) {
			shutdownExecutorService();
			executorService = Executors.newScheduledThreadPool(CORE_THREAD_POOL_SIZE, 
					Executors.defaultThreadFactory());
			bleConnection = new BLEConnection(contextRef.get(), peripheral, connectListener, executorService, this);
			bleConnection.connect();
			
			// connectingState was built before any connection existed, so it is given the new
			// connection on every connect.
			connectingState.setBLEConnection(bleConnection);
			currentState = connectingState;
		} else {
			// The old connection's pool is shut down before the new connection gets its own.
			disconnect();
			executorService = Executors.newScheduledThreadPool(CORE_THREAD_POOL_SIZE, 
					Executors.defaultThreadFactory());
			
			bleConnection = new BLEConnection(contextRef.get(), peripheral, connectListener, executorService, this);
			bleConnection.connect();
			
			connectingState.setBLEConnection(bleConnection);
			currentState = connectingState;
		}
		
		// Always true. The value does not say whether the connection succeeded.
		return true;
	}
	
	/**
	 * Disconnect from the connected Peripheral and shut down the executor
	 * service.
	 */
	@Override
	public void disconnect() {
		// The state switches to disconnecting before the connection is told to disconnect.
		// Shutting the pool down afterwards can block for up to 60 s.
		currentState = disconnectingState;
		if (bleConnection != null) {
			bleConnection.disconnect();
		}
		shutdownExecutorService();
	}

	/**
	 * Get the BluetoothGattWriter.
	 * 
	 * @return BluetoothGattWriter
	 * 
	 * @see BluetoothGattWriter
	 */
	@Override
	public BluetoothGattWriter getBluetoothGattWriter() {
		if (bleConnection == null) {
			return null;
		} 
		return bleConnection.getWriter();
	}

	/**
	 * Check whether it is connected or not.
	 * 
	 * @return boolean true connected status, otherwise false
	 */
	@Override
	public boolean isConnected() {
		Log.d(LOG_TAG, "isConnected() : bleConnection : " + bleConnection);
		
		if (bleConnection == null) {
			return false;
		}
		return bleConnection.isConnected();
	}
	
	@Override
	public Peripheral getPeripheral(String address) {
		if (peripheralCache != null) {
			return peripheralCache.get(address);
		}
		
		return null;
	}

	/**
	 * Connect to the peripheral with delay. 
	 * that is, it will try to connect to the peripheral after any delay.
	 *
	 * @param peripheral			Peripheral to connect to
	 * @param connectListener		OnConnectListener for callback
	 */
	@Override
	public boolean connectWithDelay(Peripheral peripheral, OnConnectListener connectListener) {
		Log.d(LOG_TAG, "connectDelayed() : peripheral : " + peripheral
				+ ", listener : " + connectListener);

		shutdownExecutorService();
		executorService = Executors.newScheduledThreadPool(CORE_THREAD_POOL_SIZE, 
				Executors.defaultThreadFactory());
		// A task that cannot be built or scheduled makes this return false instead of throwing.
		try {
			// bleConnection may still be null here. The connection the task makes is stored back
			// into this field through taskOnConnectListener.
			ConnectTask connectTask = new ConnectTask(bleConnection, contextRef.get(), peripheral, connectListener, executorService, this);
			connectTask.setOnConnectListener(taskOnConnectListener);
			executorService.schedule(connectTask, TASK_DELAY_TIME,
					TimeUnit.MILLISECONDS);

			return true;
		} catch (RejectedExecutionException e) {
			Log.e(LOG_TAG, "connectDelayed() : exception : " + e.getMessage());
			return false;
		} catch (NullPointerException e) {
			Log.e(LOG_TAG, "connectDelayed() : exception : " + e.getMessage());
			return false;
		}
	}

	/**
	 * Disconnect to the peripheral with delay. 
	 * that is, it will try to disconnect to the peripheral after any delay.
	 *
	 */
	@Override
	public void disconnectWithDelay() {
		Log.d(LOG_TAG, "disconnectDelayed() is called...");
		
		try {
			// Uses the pool from the last connect and the connection as it is now. Before any
			// connect the pool is null, and after disconnect it is shut down; both cases are only
			// logged.
			DisconnectTask disconnectTask = new DisconnectTask(bleConnection);
			executorService.schedule(disconnectTask, TASK_DELAY_TIME, TimeUnit.MILLISECONDS);
		} catch (RejectedExecutionException e) {
			Log.d(LOG_TAG, "disconnectDelayed() : exception : " + e.getMessage());
		} catch (NullPointerException e) {
			Log.d(LOG_TAG, "disconnectDelayed() : exception : " + e.getMessage());
		}
	}
	
	private ConnectTask.OnConnectListener taskOnConnectListener = new ConnectTask.OnConnectListener() {
		@Override
		public void onConnected(BLEConnection bleConnection) {
			// Replaces the current connection with the one made by a delayed connect.
			CentralManagerDelegate.this.bleConnection = bleConnection;
		}
	};
	
	@Override
	public CentralState getCurrentState() {
		Log.d(LOG_TAG, "getCurrentState() : state : " + currentState);
		return currentState;
	}

	@Override
	public void setCurrentState(CentralState newState) {
		// Any state is accepted, including null, with no transition check.
		currentState = newState;
	}

	@Override
	public ChangingMultiplePropertyState getChangingMultiplePropertyState() {
		return cmpState;
	}

	@Override
	public ChangingSinglePropertyState getChangingSinglePropertyState() {
		return cspState;
	}

	@Override
	public ConnectingState getConnectingState() {
		return connectingState;
	}

	@Override
	public ConnectedState getConnectedState() {
		return connectedState;
	}

	@Override
	public DisconnectingState getDisconnectingState() {
		return disconnectingState;
	}

	@Override
	public DisconnectedState getDisconnectedState() {
		return disconnectedState;
	}

	@Override
	public AuthenticatingState getAuthenticatingState() {
		return authenticatingState;
	}
	
	@Override
	public AuthenticatedState getAuthenticatedState() {
		return authenticatedState;
	}
}
