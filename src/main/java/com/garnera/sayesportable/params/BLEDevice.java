/*
 * Wraps one remote BluetoothDevice and drives it through RFStarBLEService. The constructor
 * registers a receiver for the service's GATT broadcasts and binds the service; once bound, the
 * connection callback stores the service and asks it to connect this device. Reads, writes and
 * notification changes look up the characteristic among the device's discovered services and do
 * nothing when it is not found. Every broadcast goes to the delegate tagged with this device's
 * address, since the receiver does not filter by sender, and disconnectedDevice releases the
 * receiver and the binding.
 */
package com.garnera.sayesportable.params;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.garnera.sayesportable.service.RFStarBLEService;

import java.util.List;
import java.util.UUID;

/**
 * One Bluetooth LE device, reached through RFStarBLEService: binds the service and connects the
 * device once bound, and hands the service's broadcasts to the delegate.
 */
public class BLEDevice {

	/**
	 * Gets each GATT broadcast with this device's address and the characteristic id, or "" when
	 * the intent carries none.
	 */
	public interface RFStarBLEBroadcastReceiver {
		public void onReceive(Context context, Intent intent, String macData, String uuid);
	}

	protected Context context;
	protected BluetoothDevice device;
	/**
	 * Null until the bind completes and again after the service disconnects. The request methods
	 * use it only after a characteristic is found, which already needs it to be non-null.
	 */
	public RFStarBLEService bleService = null;
	private RFStarBLEBroadcastReceiver delegate;

	public BLEDevice(Context context, BluetoothDevice device) {
		this.context = context;
		this.device = device;
		IntentFilter filter = new IntentFilter();
		filter.addAction(RFStarBLEService.ACTION_GATT_CONNECTING);
		filter.addAction(RFStarBLEService.ACTION_GATT_CONNECTED);
		filter.addAction(RFStarBLEService.ACTION_GATT_DISCONNECTED);
		filter.addAction(RFStarBLEService.ACTION_GATT_SERVICES_DISCOVERED);
		filter.addAction(RFStarBLEService.ACTION_DATA_AVAILABLE);
		filter.addAction(RFStarBLEService.ACTION_GAT_RSSI);
		// The receiver is registered before binding, so it is in place before the connect made
		// once the bind completes.
		context.registerReceiver(gattUpdateReceiver, filter);
		context.bindService(new Intent(context, RFStarBLEService.class), serviceConnection,
				Context.BIND_AUTO_CREATE);
	}

	public void setBLEBroadcastDelegate(RFStarBLEBroadcastReceiver delegate) {
		this.delegate = delegate;
	}

	private final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			bleService = ((RFStarBLEService.LocalBinder) service).getService();
			// Connecting waits for the bind, so any request made before this point finds no
			// characteristic and does nothing.
			bleService.connect(device);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			bleService = null;
		}
	};

	private final BroadcastReceiver gattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (delegate != null) {
				// The service leaves the characteristic id out when a value is empty.
				String uuid = intent.getStringExtra(RFStarBLEService.RFSTAR_CHARACTERISTIC_ID);
				delegate.onReceive(context, intent, device.getAddress(), uuid == null ? "" : uuid);
			}
		}
	};

	public void writeValue(String serviceUUID, String characteristicUUID, byte[] value) {
		BluetoothGattCharacteristic characteristic = getCharacteristic(serviceUUID, characteristicUUID);
		if (characteristic != null) {
			characteristic.setValue(value);
			bleService.writeValue(device, characteristic);
		}
	}

	public void readValue(String serviceUUID, String characteristicUUID) {
		BluetoothGattCharacteristic characteristic = getCharacteristic(serviceUUID, characteristicUUID);
		if (characteristic != null) {
			bleService.readValue(device, characteristic);
		}
	}

	public void setNotification(String serviceUUID, String characteristicUUID, boolean enable) {
		BluetoothGattCharacteristic characteristic = getCharacteristic(serviceUUID, characteristicUUID);
		if (characteristic != null) {
			bleService.setCharacteristicNotification(device, characteristic, enable);
		}
	}

	/**
	 * Receiver and binding are released even if the service never bound, since the constructor
	 * made both.
	 */
	public void disconnectedDevice() {
		if (bleService != null) {
			bleService.disconnect(device);
		}
		context.unregisterReceiver(gattUpdateReceiver);
		context.unbindService(serviceConnection);
	}

	/**
	 * Finds a characteristic by the 16-bit ids of it and its service, e.g. "ffe5" and "ffe9";
	 * null before the device is connected and its services are discovered.
	 */
	private BluetoothGattCharacteristic getCharacteristic(String serviceUUID, String characteristicUUID) {
		// No service, or no discovered services, gives null, so a request made before binding or
		// discovery falls through quietly.
		List<BluetoothGattService> services = bleService == null ? null
				: bleService.getSupportedGattServices(device);
		if (services == null) {
			return null;
		}
		for (BluetoothGattService service : services) {
			// Only the first service with a matching UUID is searched; if that service lacks the
			// characteristic, the result is null and later services are not tried.
			if (service.getUuid().equals(uuid(serviceUUID))) {
				return service.getCharacteristic(uuid(characteristicUUID));
			}
		}
		return null;
	}

	private static UUID uuid(String shortId) {
		// Expands a 16-bit id into the Bluetooth base UUID: "ffe5" becomes
		// 0000ffe5-0000-1000-8000-00805f9b34fb.
		return UUID.fromString("0000" + shortId + "-0000-1000-8000-00805f9b34fb");
	}
}
