/*
 * Checks MainActivity's shell. Each tab button shows only its own fragment, and a recreated
 * activity keeps the setting tab and builds dialogs on the new activity. A disabled adapter sends
 * the enable request: accepting it logs a message, and refusing it exits the process. The back key
 * needs two presses within two seconds to close the app. Exits are caught with exitStatus so the
 * test JVM survives them.
 */
package com.garnera.sayesportable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ContextWrapper;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.widget.RadioButton;

import com.garnera.sayesportable.activity.R;
import com.garnera.sayesportable.app.AppManager;
import com.garnera.sayesportable.fragment.FragmentGuide;
import com.garnera.sayesportable.fragment.FragmentOperation;
import com.garnera.sayesportable.fragment.FragmentSetting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Jobs 2, 3 and 17: the tabs, the Bluetooth prompt and the back key. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTest {

	/**
	 * Returns the one visible fragment and fails if a second one is visible, which would mean a
	 * tab was shown without the others being hidden.
	 */
	private Fragment shown() {
		Fragment visible = null;
		List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
		for (Fragment fragment : fragments) {
			if (fragment.isVisible()) {
				assertEquals(null, visible);
				visible = fragment;
			}
		}
		return visible;
	}

	@Test
	public void job2_eachTabShowsItsFragmentAndHidesTheOthers() {
		start(true);
		((RadioButton) activity.findViewById(R.id.radio_guide)).setChecked(true);
		idle();
		assertTrue(shown() instanceof FragmentGuide);
		((RadioButton) activity.findViewById(R.id.radio_setting)).setChecked(true);
		idle();
		assertTrue(shown() instanceof FragmentSetting);
		((RadioButton) activity.findViewById(R.id.radio_caozuo)).setChecked(true);
		idle();
		assertTrue(shown() instanceof FragmentOperation);
	}

	@Test
	public void recreatedActivityKeepsItsTabAndOwnsItsDialogs() {
		start(true);
		((RadioButton) activity.findViewById(R.id.radio_setting)).setChecked(true);
		idle();
		// Only the operation and setting fragments were ever added, so a count of two shows that
		// recreation reused them rather than adding fresh copies.
		controller.recreate();
		activity = controller.get();
		idle();
		assertTrue(shown() instanceof FragmentSetting);
		assertEquals(2, activity.getSupportFragmentManager().getFragments().size());
		click(R.id.btn_update);
		// The dialog's base context must be the recreated activity, not the destroyed one.
		assertSame(activity, ((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext());
	}

	@Test
	public void job3_bluetoothOffAsksToTurnItOn() {
		start(false);
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
		assertEquals(AppManager.REQUEST_CODE, request.requestCode);
		assertFalse(app.manager.isScanning);
		// Accepting the prompt must log the enable message under the MainActivity tag and leave
		// the activity open.
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent());
		boolean logged = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MainActivity")) {
			logged |= item.msg.equals("蓝牙已经开启");
		}
		assertTrue(logged);
		assertFalse(activity.isFinishing());
	}

	@Test
	public void refusingBluetoothClosesTheApp() {
		start(false);
		final ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		// Cancelling the prompt must call System.exit(0) and finish the activity.
		int status = exitStatus(new Runnable() {
			@Override
			public void run() {
				shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, new Intent());
			}
		});
		assertEquals(0, status);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void job17_backTwiceWithinTwoSecondsCloses() {
		start(true);
		final KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		// 2.1 s is past the two-second window, so the next press counts as a first press again and
		// shows the toast anew.
		idleFor(2100);
		// Reset so the next assertion sees a toast made by the second press, not the first.
		ShadowToast.reset();
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		// This press comes within two seconds of the last one, so the app finishes and exits with
		// status 0.
		int status = exitStatus(new Runnable() {
			@Override
			public void run() {
				activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
			}
		});
		assertEquals(0, status);
		assertTrue(activity.isFinishing());
	}
}
