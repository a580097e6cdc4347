/*
 * Keeps GATT connections to one or more BLE devices inside a bound Android service and turns their
 * callbacks into broadcast intents. Callers bind through LocalBinder, call connect for a device,
 * then wait for the connected and services-discovered broadcasts before reading, writing or
 * enabling notifications on characteristics. Each open connection sits in one static list that
 * every public method searches by device address, and disconnect removes the entry. All
 * connections share one callback object, so the broadcasts carry no device address, only the
 * action and, for data, the bytes and characteristic UUID.
 */
package com.garnera.sayesportable.service;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 服务：该服务维护与BLE设备的蓝牙连接
 */
public final class RFStarBLEService extends Service {
	public final static String TAG = "bleservice";

	public final static String ACTION_GATT_CONNECTING = "com.garnera.sayesportable.service.ACTION_GATT_CONNECTING"; // 连接中
	public final static String ACTION_GATT_CONNECTED = "com.garnera.sayesportable.service.ACTION_GATT_CONNECTED"; // 某设备已经连接上了
	public final static String ACTION_GATT_DISCONNECTED = "com.garnera.sayesportable.service.ACTION_GATT_DISCONNECTED"; // 已经断开连接了
	public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.garnera.sayesportable.service.ACTION_GATT_SERVICES_DISCOVERED"; // 发现新的服务
	public final static String ACTION_DATA_AVAILABLE = "com.garnera.sayesportable.service.ACTION_DATA_AVAILABLE"; // 有数据可读
	public final static String EXTRA_DATA = "com.garnera.sayesportable.service.EXTRA_DATA";
	public final static String RFSTAR_CHARACTERISTIC_ID = "com.garnera.sayesportable.service.characteristic";
	public final static String ACTION_GAT_RSSI = "com.garnera.sayesportable.service.RSSI";
	/**
	 * Standard Bluetooth Client Characteristic Configuration descriptor (0x2902), written to make
	 * the remote device start or stop sending notifications.
	 */
	private final static UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/**
	 * Static, so the connections are shared by every bound client and outlive a single service
	 * instance.
	 */
	private static ArrayList<BluetoothGatt> arrayGatts = new ArrayList<BluetoothGatt>();
	
	private final IBinder kBinder = new LocalBinder();

	public class LocalBinder extends Binder {
		public RFStarBLEService getService() {
			return RFStarBLEService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return kBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	//当连接上设备或者失去连接时回调函数
	private final BluetoothGattCallback bleGattCallback = new BluetoothGattCallback() {
		
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			
			String intentAction = null;

			if (newState == BluetoothProfile.STATE_CONNECTED) {
				
				intentAction = ACTION_GATT_CONNECTED;
				// Discovery starts as soon as the link is up; its result arrives in
				// onServicesDiscovered, which sends the services-discovered broadcast.
				gatt.discoverServices();
				
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

				intentAction = ACTION_GATT_DISCONNECTED;
				
			} 
			// Other states, such as connecting, leave intentAction null, so nothing is broadcast
			// for them and ACTION_GATT_CONNECTING is never sent from here.
			if(intentAction != null && !intentAction.equals(""))
				broadcastUpdate(intentAction);
		}

		//当搜索到新服务时回调该函数
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			Log.i(TAG, "搜索蓝牙设备服务: " + status);
			// A failed discovery is only logged, so receivers waiting for the services-discovered
			// action hear nothing in that case.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
			} else {
				Log.i(TAG, "搜索服务失败: " + status);
			}
		}

		//当读取设备Characteristic数据时回调该函数
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
			} else {
				Log.d(TAG, "onCharacteristicRead received: " + status);
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			// Notified values use the same action as completed reads, so receivers can only tell
			// them apart by the characteristic UUID extra.
			broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			// The RSSI broadcast is sent only when gatt.connect() returns true, and it has no
			// extras; the rssi value reaches only the log.
			if (gatt.connect()) {
				broadcastUpdate(ACTION_GAT_RSSI);
				Log.d(TAG, "11111111111111111 onReadRemoteRssi  : " + rssi);
			}

		}
	};

	/**
	 * Reuses a stored GATT for the same address by asking it to reconnect; otherwise opens a new
	 * one with autoConnect false and stores it. Returns true for a new connection even though that
	 * link completes later in onConnectionStateChange, and false only when reconnecting a stored
	 * GATT is refused.
	 */
	public boolean initBluetoothDevice(BluetoothDevice device) {
		BluetoothGatt kBluetoothGatt = getBluetoothGatt(device);

		boolean isConnected = true;

		if (kBluetoothGatt == null) {
			Log.i(TAG, "****" + device.getName() + ": 蓝牙设备正准备连接");
			kBluetoothGatt = device.connectGatt(this, false, bleGattCallback);
			arrayGatts.add(kBluetoothGatt);
		} else {
			if (kBluetoothGatt.connect()) {
				Log.i(TAG, "当前连接的设备同address mac : " + kBluetoothGatt.getDevice().getAddress() + "  连接上  数量: "
						+ arrayGatts.size());
			} else {
				isConnected = false;
			}
		}

		return isConnected;
	}
	
	/**
	 * Closing after disconnecting releases the client, and removing it from the list makes the
	 * next connect build a new GATT instead of reusing the closed one.
	 */
	public void disconnect(BluetoothDevice device) {
		BluetoothGatt kBluetoothGatt = getBluetoothGatt(device);
		if (kBluetoothGatt == null) {
			Log.i(TAG, "kBluetoothGatt 不能断开连接");
			return;
		}
		kBluetoothGatt.disconnect();
		kBluetoothGatt.close();
		arrayGatts.remove(kBluetoothGatt);
		Log.i(TAG, "------成功断开连接");
	}

	public boolean connect(BluetoothDevice device) {
		return initBluetoothDevice(device);
	}

	private void broadcastUpdate(String action) {
		Intent intent = new Intent(action);
		sendBroadcast(intent);
	}

	/**
	 * Extras are added only when the value has bytes; a null or empty value still sends the intent
	 * with no extras, so receivers must check for EXTRA_DATA.
	 */
	private void broadcastUpdate(String action, BluetoothGattCharacteristic characteristic) {
		Intent intent = new Intent(action);
		byte[] datas = characteristic.getValue();
		if (datas != null && datas.length > 0) {
			intent.putExtra(EXTRA_DATA, characteristic.getValue());
			intent.putExtra(RFSTAR_CHARACTERISTIC_ID, characteristic.getUuid().toString());
		} else
			Log.i("_TAG", "------能跑到这吗？--数组为空！！");

		sendBroadcast(intent);
	}
	
	/**
	 * The read is asynchronous: its result arrives in onCharacteristicRead and is broadcast as
	 * ACTION_DATA_AVAILABLE. An unknown device only logs.
	 */
	public void readValue(BluetoothDevice device, BluetoothGattCharacteristic characteristic) {
		BluetoothGatt kBluetoothGatt = getBluetoothGatt(device);
		if (kBluetoothGatt == null) {
			Log.i("", "kBluetoothGatt 为没有初始化，所以不能读取数据");
			return;
		}
		kBluetoothGatt.readCharacteristic(characteristic);
	}

	/**
	 * The characteristic must already hold the bytes to send, since only the characteristic object
	 * is passed to writeCharacteristic.
	 */
	public void writeValue(BluetoothDevice device, BluetoothGattCharacteristic characteristic) {
		BluetoothGatt kBluetoothGatt = getBluetoothGatt(device);
		if (kBluetoothGatt == null) {
			Log.i(TAG, "kBluetoothGatt 为没有初始化，所以不能写入数据");
			return;
		}
		kBluetoothGatt.writeCharacteristic(characteristic);
		Log.i(TAG, "-----------------------------发送成功！");
		Log.i(TAG, "55 connect :  连接上  数量： "+arrayGatts.size());
	}

	public void setCharacteristicNotification(BluetoothDevice device, BluetoothGattCharacteristic characteristic,
			boolean value) {
		BluetoothGatt kBluetoothGatt = getBluetoothGatt(device);
		if (kBluetoothGatt == null) {
			Log.i(TAG, "kBluetoothGatt 为没有初始化，所以不能发送使能数据");
			return;
		}
		Log.i("_TAG", "notification success  : " + characteristic.getUuid().toString() + " " + value);
		// This turns on local delivery, and the client configuration descriptor asks the device to
		// send, so later changes arrive in onCharacteristicChanged and are broadcast.
		kBluetoothGatt.setCharacteristicNotification(characteristic, value);
		// Without the configuration descriptor only the local flag changes, and no descriptor
		// write is sent to the device.
		BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
		if (descriptor != null) {
			descriptor.setValue(value ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
					: BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
			kBluetoothGatt.writeDescriptor(descriptor);
		}
	}

	/**
	 * Returns null for an unknown device; a known device can still yield an empty list until
	 * discovery has finished.
	 */
	public List<BluetoothGattService> getSupportedGattServices(BluetoothDevice device) {
		
		List<BluetoothGattService> services;

		BluetoothGatt kBluetoothGatt = getBluetoothGatt(device);
		if (kBluetoothGatt == null) {
			services = null;
			Log.w(TAG, "111111111111  services is null ");
		} else
			services = kBluetoothGatt.getServices();
		return services;
	}

	/**
	 * Linear scan by MAC address; if several entries share an address the last one wins, and null
	 * means no connection was found.
	 */
	private static BluetoothGatt getBluetoothGatt(BluetoothDevice device) {
		BluetoothGatt bluetoothGatt = null;
		for (BluetoothGatt tmpGatt : arrayGatts) {
			if (tmpGatt.getDevice().getAddress().equals(device.getAddress())) {
				bluetoothGatt = tmpGatt;
			}
		}
		return bluetoothGatt;
	}
	
}
