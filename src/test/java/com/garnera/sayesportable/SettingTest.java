/*
 * Robolectric tests that drive the setting tab: each test selects the tab, clicks one of its
 * buttons and checks the dialog that opened. They then check what the action left in the fake
 * Bluetooth objects, the shared ConnectState singleton, toasts and the main views. Renaming is
 * tested against a connected device, a missing device and an empty name. Changing device covers a
 * scan that finds one device and a scan that finds none, and the explain and about dialogs are
 * checked for title and close.
 */
package com.garnera.sayesportable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.garnera.sayesportable.activity.R;
import com.garnera.sayesportable.models.ConnectState;
import com.garnera.sayesportable.views.AboutDialog;
import com.garnera.sayesportable.views.ExplainDialog;
import com.garnera.sayesportable.views.UpdateDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 14 to 16: the setting tab. */
@RunWith(RobolectricTestRunner.class)
public class SettingTest extends AppTest {

	/**
	 * Checks the setting radio first because the buttons live on that tab, and idle lets the tab
	 * switch settle. It returns the latest dialog shown, so the click must really open one or an
	 * earlier dialog comes back.
	 */
	private Dialog open(int button) {
		((RadioButton) activity.findViewById(R.id.radio_setting)).setChecked(true);
		idle();
		click(button);
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * Types the name and confirms; the dialog must close whatever the outcome, so the no-device
	 * and empty-name paths are held to that too.
	 */
	private void rename(String name) {
		Dialog dialog = open(R.id.btn_named);
		((EditText) dialog.findViewById(R.id.edit_named)).setText(name);
		dialog.findViewById(R.id.btn_named_ok).performClick();
		idle();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void job14_renameWritesTheNameToTheDevice() {
		connect();
		// This first opening only checks that the dialog shows the current name, Massager; it is
		// dismissed so that rename opens a fresh one.
		Dialog dialog = open(R.id.btn_named);
		assertEquals("当前名称：Massager",
				((TextView) dialog.findViewById(R.id.tv_current_name)).getText().toString());
		dialog.dismiss();
		rename("Kitchen");
		// The new name must reach three places: the write recorded by the test base, the ff91
		// characteristic of service ff90, and ConnectState.
		assertEquals("Kitchen", written());
		assertEquals("Kitchen", new String(characteristic("ff90", "ff91").getValue()));
		assertEquals("Kitchen", ConnectState.get().getDevice_name());
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void renameNeedsADeviceAndRefusesAnEmptyName() {
		// With nothing connected the rename is refused with a toast; after linkUp the empty name
		// is refused too, and the null characteristic value shows that neither attempt wrote
		// anything.
		start(true);
		rename("Kitchen");
		assertEquals("请连接设备后再做更改", ShadowToast.getTextOfLatestToast());
		linkUp(found(ADDRESS, "Massager"));
		rename("");
		assertEquals("名称不能为空", ShadowToast.getTextOfLatestToast());
		assertNull(characteristic("ff90", "ff91").getValue());
		assertEquals("Massager", ConnectState.get().getDevice_name());
	}

	@Test
	public void job15_changeDeviceListsAndConnectsTheChosenOne() {
		connect();
		// Kept so the test can check afterwards that the old link was disconnected and closed.
		BluetoothGatt first = gatt;
		frame("SA05252");
		idleFor(3000);
		Dialog dialog = open(R.id.btn_update);
		assertTrue(dialog instanceof UpdateDialog);
		dialog.findViewById(R.id.btn_update_search).performClick();
		idle();
		assertTrue(app.manager.isScanning);
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.img_loading).getVisibility());
		BluetoothDevice second = found("66:77:88:99:AA:BB", "Second");
		ListView list = dialog.findViewById(R.id.lv_device);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Second", ((TextView) row.findViewById(R.id.text_name)).getText().toString());
		assertEquals("66:77:88:99:AA:BB", ((TextView) row.findViewById(R.id.text_address)).getText().toString());
		// A second search press clears the list, so the same device is reported again before the
		// click; the row saved from the first listing is reused for the click at position 0.
		dialog.findViewById(R.id.btn_update_search).performClick();
		assertEquals(0, list.getCount());
		found("66:77:88:99:AA:BB", "Second");

		list.performItemClick(row, 0, 0);
		idle();
		assertFalse(dialog.isShowing());
		assertFalse(app.manager.isScanning);
		// Choosing a device stops the scan, disconnects and closes the first gatt, opens exactly
		// one gatt on the second device, resets the time view and settime image, and records the
		// new address.
		assertFalse(shadowOf(first).isConnected());
		assertTrue(shadowOf(first).isClosed());
		assertEquals(1, shadowOf(second).getBluetoothGatts().size());
		assertEquals("00:00:00", ((TextView) activity.findViewById(R.id.tv_time)).getText().toString());
		assertEquals(R.drawable.img_settime_null, background(activity.findViewById(R.id.img_settime)));
		assertEquals("66:77:88:99:AA:BB", ConnectState.get().getDevice_address());
	}

	@Test
	public void changeDeviceWithNoneFound() {
		start(true);
		Dialog dialog = open(R.id.btn_update);
		dialog.findViewById(R.id.btn_update_search).performClick();
		// Waiting 10000 ms lets the scan run out with nothing found, after which the toast shows
		// and the loading image is gone.
		idleFor(10000);
		assertEquals("没有找到可用设备", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, dialog.findViewById(R.id.img_loading).getVisibility());
	}

	@Test
	public void job16_explainAndAboutOpenWithTheirTitleAndClose() {
		start(true);
		// Each dialog is checked for its class and title, then its own cancel button must close
		// it.
		Dialog explain = open(R.id.btn_explain);
		assertTrue(explain instanceof ExplainDialog);
		assertEquals("使用说明", shadowOf(explain).getTitle().toString());
		explain.findViewById(R.id.btn_explain_cancel).performClick();
		assertFalse(explain.isShowing());
		Dialog about = open(R.id.btn_about);
		assertTrue(about instanceof AboutDialog);
		assertEquals("关于", shadowOf(about).getTitle().toString());
		about.findViewById(R.id.btn_about_cancel).performClick();
		assertFalse(about.isShowing());
	}
}
