/*
 * Base class for the app's Robolectric tests. Each test resets static state the app keeps, then
 * starts MainActivity with Bluetooth on or off and runs the main looper by hand. Scan results are
 * injected through the shadow adapter's LE callback. linkUp gives the device's first GATT three
 * discoverable services before reporting a connection, so the app's discovery finds them. The
 * other helpers feed status frames as notifications on ffe0/ffe4, read back the last written
 * bytes, click views and catch the process exit.
 */
package com.garnera.sayesportable;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Looper;
import android.view.View;

import com.garnera.sayesportable.activity.MainActivity;
import com.garnera.sayesportable.app.App;
import com.garnera.sayesportable.models.ConnectState;
import com.garnera.sayesportable.service.RFStarBLEService;
import com.garnera.sayesportable.views.UpdateDialog;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.security.Permission;
import java.time.Duration;
import java.util.List;
import java.util.UUID;

/**
 * Starts the app from its manifest and plays the massager through Robolectric's Bluetooth shadows.
 */
public abstract class AppTest {

	/**
	 * The massager's address, used by connect and by the saved-address checks.
	 */
	protected static final String ADDRESS = "00:11:22:33:44:55";

	protected ActivityController<MainActivity> controller;
	protected MainActivity activity;
	protected App app;
	protected BluetoothAdapter adapter;
	protected BluetoothGatt gatt;

	/** The app keeps these across activities; a new test starts without them. */
	@Before
	public void clearStaticState() throws Exception {
		// The fields are reached by name, so renaming them in the app makes this throw
		// NoSuchFieldException. Clearing ConnectState mid-test makes the next get() reload from
		// preferences.
		setStatic(UpdateDialog.class, "updateDialog", null);
		setStatic(ConnectState.class, "connectState", null);
		((List<?>) getStatic(RFStarBLEService.class, "arrayGatts")).clear();
		adapter = BluetoothAdapter.getDefaultAdapter();
	}

	protected MainActivity start(boolean bluetoothOn) {
		// The adapter state is set before the activity is built, because startup checks it.
		shadowOf(adapter).setEnabled(bluetoothOn);
		controller = Robolectric.buildActivity(MainActivity.class).setup().visible();
		activity = controller.get();
		app = (App) RuntimeEnvironment.getApplication();
		// Runs the work that startup posted, since the main looper runs posted work only when a
		// test idles it.
		idle();
		return activity;
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Advances the looper clock and fires delayed posts, such as the 10 s scan stop.
	 */
	protected static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** A scan result from the device at this address. */
	protected BluetoothDevice found(String address, String name) {
		BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		// Calls the app's one registered LE callback directly, with RSSI -40 and an empty scan
		// record; a scan must be running.
		shadowOf(adapter).getSingleLeScanCallback().onLeScan(device, -40, new byte[0]);
		idle();
		return device;
	}

	/** Starts with Bluetooth on, lets the app find and connect the massager, and discovers its services. */
	protected BluetoothGatt connect() {
		start(true);
		return linkUp(found(ADDRESS, "Massager"));
	}

	protected BluetoothGatt linkUp(BluetoothDevice device) {
		// The first GATT opened to the device is the app's connection. Services are added before
		// the connection change so that the discovery it triggers finds them.
		gatt = shadowOf(device).getBluetoothGatts().get(0);
		// ffe4 can be read and notified, while ffe9 and ff91 can be written; each characteristic
		// gets a 2902 descriptor, so enabling notification has a descriptor to write.
		shadowOf(gatt).addDiscoverableService(service("ffe0", "ffe4",
				BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY));
		shadowOf(gatt).addDiscoverableService(service("ffe5", "ffe9", BluetoothGattCharacteristic.PROPERTY_WRITE));
		shadowOf(gatt).addDiscoverableService(service("ff90", "ff91", BluetoothGattCharacteristic.PROPERTY_WRITE));
		shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		idle();
		return gatt;
	}

	private BluetoothGattService service(String service, String characteristic, int properties) {
		BluetoothGattService gattService = new BluetoothGattService(uuid(service),
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid(characteristic), properties, 0);
		c.addDescriptor(new BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE));
		gattService.addCharacteristic(c);
		// Reads the gatt field, so linkUp sets it before building any service.
		shadowOf(gatt).allowCharacteristicNotification(c);
		return gattService;
	}

	protected static UUID uuid(String shortId) {
		return UUID.fromString("0000" + shortId + "-0000-1000-8000-00805f9b34fb");
	}

	protected BluetoothGattCharacteristic characteristic(String service, String characteristic) {
		return gatt.getService(uuid(service)).getCharacteristic(uuid(characteristic));
	}

	/** A status frame notified on ffe0/ffe4. */
	protected void frame(String value) {
		BluetoothGattCharacteristic c = characteristic("ffe0", "ffe4");
		// Frames are ASCII text such as SA05251, sent as the string's bytes.
		c.setValue(value.getBytes());
		// Delivers the change straight to the app's GATT callback, then idles so the work it posts
		// runs.
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c);
		idle();
	}

	protected String written() {
		// Only the newest write is visible, and the result is null when nothing was written.
		byte[] bytes = shadowOf(gatt).getLatestWrittenBytes();
		return bytes == null ? null : new String(bytes);
	}

	protected void click(int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	protected static int background(View view) {
		// Compares resource ids rather than pixels; a color used as a background gives its color
		// resource id.
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	/** Runs an action that ends the process, keeping the test JVM alive; returns the exit status. */
	protected static int exitStatus(Runnable action) {
		// MIN_VALUE is returned when no exit was attempted.
		final int[] status = {Integer.MIN_VALUE};
		SecurityManager old = System.getSecurityManager();
		// Refuses every System.exit and records its code. checkPermission allows everything else,
		// including putting the old manager back in the finally block.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkExit(int code) {
				status[0] = code;
				throw new SecurityException("exit " + code);
			}

			@Override
			public void checkPermission(Permission permission) {
			}
		});
		try {
			action.run();
		} catch (RuntimeException expected) {
			// The refused exit unwinds the action.
		} finally {
			System.setSecurityManager(old);
		}
		return status[0];
	}

	private static Object getStatic(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	private static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}
