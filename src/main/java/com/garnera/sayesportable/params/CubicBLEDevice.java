/*
 * A BLEDevice with no added behaviour, used as the type of AppManager.cubicBLEDevice.
 */
package com.garnera.sayesportable.params;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

/**
 * The massager: the BLE device that the app connects and commands.
 */
public class CubicBLEDevice extends BLEDevice {

	public CubicBLEDevice(Context context, BluetoothDevice device) {
		super(context, device);
	}
}
