/*
 * Covers the operation tab against a simulated massager. It checks scanning and auto-connecting,
 * losing the link and rescanning, and status frames drawn into the power bar, mode, level and
 * timer views. It also checks the text command each button writes. Frames are ASCII strings
 * notified on ffe4, and commands are read back as the last bytes written, so each assertion sees
 * only the newest command. Most tests call connect first so that the three services are discovered
 * and notification is on.
 */
package com.garnera.sayesportable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import com.garnera.sayesportable.activity.R;
import com.garnera.sayesportable.fragment.FragmentOperation;
import com.garnera.sayesportable.models.ConnectState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 4 to 12: the operation tab with the massager. */
@RunWith(RobolectricTestRunner.class)
public class OperationTest extends AppTest {

	/**
	 * Mode buttons in order: button i is expected to send SA10 followed by i+1, so this order must
	 * match the app's numbering.
	 */
	private static final int[] MODES = {R.id.rlayout_qiao, R.id.rlayout_rou, R.id.rlayout_chui,
			R.id.rlayout_jiu, R.id.rlayout_chui_jiu, R.id.rlayout_zuhe};

	private String progress() {
		// Casts the latest dialog to a ProgressDialog; a cast failure means some other dialog
		// opened after it.
		return shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
	}

	private String time() {
		return ((TextView) activity.findViewById(R.id.tv_time)).getText().toString();
	}

	private int colorOf(int id) {
		return ((ColorDrawable) activity.findViewById(id).getBackground()).getColor();
	}

	private void answer(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		idle();
	}

	private String alertTitle() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	@Test
	public void job4_scanConnectsTheFirstDeviceAndKeepsIt() throws Exception {
		start(true);
		assertTrue(app.manager.isScanning);
		assertEquals("正在搜索设备...", progress());
		// Two results in one burst: the first ends the scan and only it is connected.
		BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
		shadowOf(device).setName("Massager");
		BluetoothDevice other = adapter.getRemoteDevice("66:77:88:99:AA:BB");
		shadowOf(adapter).getSingleLeScanCallback().onLeScan(device, -40, new byte[0]);
		shadowOf(adapter).getSingleLeScanCallback().onLeScan(other, -40, new byte[0]);
		idle();
		assertFalse(app.manager.isScanning);
		assertEquals(1, shadowOf(device).getBluetoothGatts().size());
		assertTrue(shadowOf(other).getBluetoothGatts().isEmpty());
		// A single service binding shows that only one BLEDevice was built.
		assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
		// Clearing the singleton forces ConnectState.get to reload, so these checks read what was
		// saved to preferences rather than what is in memory.
		clearStaticState();
		assertEquals(ADDRESS, ConnectState.get().getDevice_address());
		assertEquals("Massager", ConnectState.get().getDevice_name());
	}

	@Test
	public void savedAddressWaitsForThatDeviceAndConnectsOnlyIt() {
		// Bluetooth is off at start so no scan begins before the address is saved; the scan is
		// then started by hand.
		start(false);
		ConnectState.get().setDevice_address(ADDRESS);
		ConnectState.get().save();
		shadowOf(adapter).setEnabled(true);
		app.manager.startScanBluetoothDevice();
		// A device at another address is ignored and the scan keeps running.
		BluetoothDevice other = found("66:77:88:99:AA:BB", "Other");
		assertTrue(app.manager.isScanning);
		BluetoothDevice saved = found(ADDRESS, "Massager");
		assertFalse(app.manager.isScanning);
		assertEquals(1, shadowOf(saved).getBluetoothGatts().size());
		assertTrue(shadowOf(other).getBluetoothGatts().isEmpty());
	}

	@Test
	public void noDeviceFoundOpensThePromptThatSearchesAgain() {
		start(true);
		// 10 s is the scan period, so the timed stop fires with nothing found and the no-device
		// alert opens.
		idleFor(10000);
		assertFalse(app.manager.isScanning);
		assertEquals("未找到可用设备", alertTitle());
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(app.manager.isScanning);
	}

	@Test
	public void job5_linkEventsTurnTheStateOnAndOff() {
		connect();
		// The last write after discovery must be the enable value on ffe4's notification
		// descriptor.
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
		assertEquals("连接成功", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.img_blue_on, background(activity.findViewById(R.id.img_blue_state)));
		boolean notifying = false;
		// The app logs the notified characteristic's UUID followed by true under the _TAG tag.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("_TAG")) {
			notifying |= item.msg.contains(uuid("ffe4") + " true");
		}
		assertTrue(notifying);
		// A status frame arrives before the drop, so the clock check below shows that losing the
		// link stops the clock.
		frame("SA05251");
		shadowOf(gatt.getDevice()).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS,
				BluetoothProfile.STATE_DISCONNECTED);
		idle();
		assertEquals(R.drawable.img_blue_off, background(activity.findViewById(R.id.img_blue_state)));
		// Losing the link must start a rescan with the reconnecting message; 3 s later the elapsed
		// time has not moved.
		assertTrue(app.manager.isScanning);
		assertEquals("正在重新连接...", progress());
		String stopped = time();
		idleFor(3000);
		assertEquals(stopped, time());
	}

	@Test
	public void job6_statusFrameDrawsTheStateAndIsAnswered() {
		connect();
		// SB053101 is expected to show five of the ten power bars, select chui, show level 10,
		// clear the timer image and be answered with SH000.
		frame("SB053101");
		for (int i = 1; i <= 10; i++) {
			int id = activity.getResources().getIdentifier(String.format("view_power_%02d", i), "id",
					activity.getPackageName());
			// Power bars are found by name, from view_power_01 to view_power_10, for the check
			// that bars 1 to 5 are visible and the rest gone.
			assertEquals(i <= 5 ? View.VISIBLE : View.GONE, activity.findViewById(id).getVisibility());
		}
		int selected = activity.getResources().getColor(R.color.btn_function_s);
		assertEquals(selected, colorOf(R.id.rlayout_chui));
		assertEquals(activity.getResources().getColor(R.color.btn_function_n), colorOf(R.id.rlayout_qiao));
		assertEquals(R.drawable.img_num_10, background(activity.findViewById(R.id.img_level_num)));
		// "SB" is the device's reset: the shutdown timer and the pause start over.
		assertEquals(R.drawable.img_settime_null, background(activity.findViewById(R.id.img_settime)));
		assertEquals("SH000", written());
		// The same body under SC and under SD gives the low-battery toast and the electrode alert
		// respectively.
		frame("SC05310");
		assertEquals("电量不足！30秒后将自动关机！", ShadowToast.getTextOfLatestToast());
		frame("SD05310");
		assertEquals("电极片已脱落！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void statusFrameLevelsAndShortFrames() {
		connect();
		frame("SA05252");
		assertEquals(R.drawable.img_num_5, background(activity.findViewById(R.id.img_level_num)));
		assertEquals(R.drawable.img_settime_30, background(activity.findViewById(R.id.img_settime)));
		frame("SA05312");
		assertEquals(R.drawable.img_num_1, background(activity.findViewById(R.id.img_level_num)));
		click(R.id.rlayout_level_add);
		// Short frames, and an empty one, must change nothing. SA05312 set level 1, the click sent
		// SB102 and showed 2, and both the write and the level must still stand afterwards.
		frame("SA10");
		frame("SA053");
		frame("SA0531");
		frame("");
		assertEquals("SB102", written());
		assertEquals(R.drawable.img_num_2, background(activity.findViewById(R.id.img_level_num)));
	}

	@Test
	public void job7_modeButtonsSendTheModeAndHighlightIt() {
		connect();
		int selected = activity.getResources().getColor(R.color.btn_function_s);
		for (int i = 0; i < MODES.length; i++) {
			click(MODES[i]);
			// Mode i+1 goes out as SA10 plus its number, so the third button sends SA103.
			assertEquals("SA10" + (i + 1), written());
			assertEquals(selected, colorOf(MODES[i]));
		}
	}

	@Test
	public void buttonBeforeConnectingOffersToSearch() {
		// With Bluetooth off at start there is no scan and no device; enabling it afterwards lets
		// the prompt's search button start a scan.
		start(false);
		shadowOf(adapter).setEnabled(true);
		click(R.id.rlayout_rou);
		assertEquals("未连接设备", alertTitle());
		assertEquals("开始搜索", ShadowAlertDialog.getLatestAlertDialog()
				.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(app.manager.isScanning);
	}

	@Test
	public void job8_levelButtonsSendTheLevelAndRunTheTicker() {
		connect();
		click(R.id.rlayout_level_add);
		// From level 0 after connecting, one press sends SB101 and shows 1 while the elapsed clock
		// runs; returning to 0 with SB100 stops the clock.
		assertEquals("SB101", written());
		assertEquals(R.drawable.img_num_1, background(activity.findViewById(R.id.img_level_num)));
		String before = time();
		idleFor(2000);
		assertFalse(before.equals(time()));
		click(R.id.rlayout_level_red);
		assertEquals("SB100", written());
		assertEquals(R.drawable.img_num_0, background(activity.findViewById(R.id.img_level_num)));
		String stopped = time();
		idleFor(2000);
		assertEquals(stopped, time());
	}

	@Test
	public void levelStopsAtZeroAndTen() {
		connect();
		// At level 0 the minus press leaves SH000 as the last write, not a lower level command.
		frame("SA05300");
		click(R.id.rlayout_level_red);
		assertEquals("SH000", written());
		frame("SA05390");
		// From level 9, plus sends SB110 and shows 10, a second plus leaves SB110 as the last
		// write, and minus then sends SB109.
		click(R.id.rlayout_level_add);
		assertEquals("SB110", written());
		assertEquals(R.drawable.img_num_10, background(activity.findViewById(R.id.img_level_num)));
		click(R.id.rlayout_level_add);
		assertEquals("SB110", written());
		click(R.id.rlayout_level_red);
		assertEquals("SB109", written());
	}

	@Test
	public void job9_timerCyclesAndWraps() {
		connect();
		// Each press moves to the next timer setting, 15 minutes, 30 minutes and then off, and
		// each step has its own command, toast and image.
		String[][] steps = {{"SC115", "15分钟后关机"}, {"SC130", "30分钟后关机"}, {"SC100", "取消定时关机"}};
		int[] images = {R.drawable.img_settime_15, R.drawable.img_settime_30, R.drawable.img_settime_null};
		for (int i = 0; i < steps.length; i++) {
			click(R.id.rlayout_settime);
			assertEquals(steps[i][0], written());
			assertEquals(steps[i][1], ShadowToast.getTextOfLatestToast());
			assertEquals(images[i], background(activity.findViewById(R.id.img_settime)));
		}
	}

	@Test
	public void job10_pauseStopsAndResumesTheLevel() {
		connect();
		// Pausing sends SD100, shows the start label and removes the level-up listener. Resuming
		// resends the level as SB103 and restores the listener.
		frame("SA05130");
		click(R.id.rlayout_pause);
		assertEquals("SD100", written());
		assertEquals("开始", ((TextView) activity.findViewById(R.id.tv_pause)).getText().toString());
		assertEquals(R.drawable.img_start, background(activity.findViewById(R.id.img_pause)));
		assertFalse(activity.findViewById(R.id.rlayout_level_add).hasOnClickListeners());
		click(R.id.rlayout_pause);
		assertEquals("SB103", written());
		assertEquals("暂停", ((TextView) activity.findViewById(R.id.tv_pause)).getText().toString());
		assertTrue(activity.findViewById(R.id.rlayout_level_add).hasOnClickListeners());
	}

	@Test
	public void job11_powerOffOnlyWhenConfirmed() {
		connect();
		frame("SA05130");
		click(R.id.rlayout_close);
		assertEquals("确定要关机吗？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// Cancelling leaves SH000 as the last write; only confirming sends SG100.
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("SH000", written());
		click(R.id.rlayout_close);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("SG100", written());
	}

	@Test
	public void job12_elapsedTimeCountsEachSecond() {
		connect();
		frame("SA05150");
		// 60 s of looper time with the clock running must read 00:01:00.
		idleFor(60000);
		assertEquals("00:01:00", time());
		FragmentOperation operation = (FragmentOperation) activity.getSupportFragmentManager()
				.findFragmentById(R.id.frame_main);
		// showTimeCount formats milliseconds as hh:mm:ss: 3723000 ms is 1 h 2 min 3 s, the largest
		// shown value is 99:59:59, and 360000000 ms (100 h) comes out as 00:00:00.
		assertEquals("01:02:03", operation.showTimeCount(3723000));
		assertEquals("99:59:59", operation.showTimeCount(359999000));
		assertEquals("00:00:00", operation.showTimeCount(360000000));
	}
}
