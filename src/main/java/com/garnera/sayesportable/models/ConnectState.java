/*
 * Keeps the name and address of the chosen device in one lazily created instance, backed by the
 * App.RFSTAR_DEVICE preferences file. get() loads the stored values on first use. The setters
 * change only memory, so save() must follow for the values to last, and reload() overwrites any
 * changes that were not saved.
 */
package com.garnera.sayesportable.models;

import android.content.Context;
import android.content.SharedPreferences;

import com.garnera.sayesportable.app.App;

/**
 * The name and address of the chosen device, kept in the SharedPreferences App.RFSTAR_DEVICE so
 * the same device is found again after a restart. Both are "" when none is saved.
 */
public class ConnectState {

	private static final String KEY_NAME = "device_name";
	private static final String KEY_ADDRESS = "device_address";
	private static ConnectState connectState;

	private String device_name = "";
	private String device_address = "";

	/**
	 * The instance is held statically, so it outlives any activity until its field is cleared.
	 */
	public static ConnectState get() {
		if (connectState == null) {
			connectState = new ConnectState();
			connectState.reload();
		}
		return connectState;
	}

	private SharedPreferences preferences() {
		return App.get().getSharedPreferences(App.RFSTAR_DEVICE, Context.MODE_PRIVATE);
	}

	/**
	 * apply writes in the background, while the in-memory values are current at once.
	 */
	public void save() {
		preferences().edit().putString(KEY_NAME, device_name).putString(KEY_ADDRESS, device_address)
				.apply();
	}

	public void reload() {
		device_name = preferences().getString(KEY_NAME, "");
		device_address = preferences().getString(KEY_ADDRESS, "");
	}

	public String getDevice_name() {
		return device_name;
	}

	public void setDevice_name(String device_name) {
		// Null is turned into "", so the getters never return null.
		this.device_name = device_name == null ? "" : device_name;
	}

	public String getDevice_address() {
		return device_address;
	}

	public void setDevice_address(String device_address) {
		this.device_address = device_address == null ? "" : device_address;
	}
}
