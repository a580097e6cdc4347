/*
 * Runs timed Bluetooth LE scans on the default adapter and relays their events to one listener on
 * the main thread. startScanBluetoothDevice restarts any running scan and schedules
 * stopScanRunnable after SCAN_PERIOD. stopScanBluetoothDevice, called directly or by that
 * runnable, clears isScanning and any pending stop. Results reach leScanCallback and are posted to
 * the handler, which drops those that arrive after the scan has stopped. The connected device is
 * kept in the public cubicBLEDevice field for other code to set and read.
 */
package com.garnera.sayesportable.app;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.garnera.sayesportable.params.CubicBLEDevice;

/**
 * Holds the app's Bluetooth LE scan and the connected device. App.onCreate makes the one instance.
 */
public class AppManager {

	/** The request code of the "turn Bluetooth on" prompt, answered in MainActivity.onActivityResult. */
	public static final int REQUEST_CODE = 1;
	/** A scan stops by itself after this many milliseconds. */
	private static final long SCAN_PERIOD = 10000;

	/**
	 * Receives one scan result, the start of a scan and its end; the result callback always runs
	 * on the main looper.
	 */
	public interface RFStarManageListener {
		public void RFstarBLEManageListener(BluetoothDevice device, int rssi, byte[] scanRecord);

		public void RFstarBLEManageStartScan();

		public void RFstarBLEManageStopScan();
	}

	public CubicBLEDevice cubicBLEDevice = null;
	public boolean isScanning = false;

	private RFStarManageListener listener;
	private Handler handler;

	/**
	 * Handler on the main looper, where the timed stop and every scan result are run.
	 */
	public AppManager(Context context) {
		handler = new Handler(context.getMainLooper());
	}

	public void setRFstarBLEManagerListener(RFStarManageListener listener) {
		this.listener = listener;
	}

	/**
	 * With Bluetooth off, asks the user to turn it on and returns true; with Bluetooth on returns
	 * false.
	 */
	public boolean isEdnabled(Activity activity) {
		if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
			Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			activity.startActivityForResult(intent, REQUEST_CODE);
			return true;
		}
		return false;
	}

	public void startScanBluetoothDevice() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// Cancels the stop left from an earlier scan so it cannot cut this one short. For example,
		// a restart 9 s into a scan would otherwise end after only 1 s.
		handler.removeCallbacks(stopScanRunnable);
		// A scan already running is stopped first so the callback is not started twice; the
		// listener gets a new start but no stop for the old scan.
		if (isScanning) {
			adapter.stopLeScan(leScanCallback);
		}
		isScanning = true;
		adapter.startLeScan(leScanCallback);
		if (listener != null) {
			listener.RFstarBLEManageStartScan();
		}
		handler.postDelayed(stopScanRunnable, SCAN_PERIOD);
	}

	/**
	 * Stops a running scan and tells the listener once; a scan already stopped is left alone.
	 */
	public void stopScanBluetoothDevice() {
		if (!isScanning) {
			return;
		}
		isScanning = false;
		handler.removeCallbacks(stopScanRunnable);
		BluetoothAdapter.getDefaultAdapter().stopLeScan(leScanCallback);
		if (listener != null) {
			listener.RFstarBLEManageStopScan();
		}
	}

	private final Runnable stopScanRunnable = new Runnable() {
		@Override
		public void run() {
			stopScanBluetoothDevice();
		}
	};

	// Results may come on a binder thread, so each is handed to the listener on the main thread.
	private final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Checks again on the main thread, so results queued before a stop are
					// dropped. A listener that stops the scan on its first result therefore gets
					// only that one result.
					if (isScanning && listener != null) {
						listener.RFstarBLEManageListener(device, rssi, scanRecord);
					}
				}
			});
		}
	};
}
