/*
 * Starts MainActivity under Robolectric with native graphics and checks the first screen. It
 * expects the app's manager to exist, the tab group to hold three buttons with the operation tab
 * checked, and the operation fragment to fill the main frame and be shown. It then draws the whole
 * window into a bitmap and writes it out as a PNG under target.
 */
package com.garnera.sayesportable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.RadioGroup;

import com.garnera.sayesportable.activity.MainActivity;
import com.garnera.sayesportable.activity.R;
import com.garnera.sayesportable.app.App;
import com.garnera.sayesportable.fragment.FragmentOperation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** Job 1, and the README's start command: starts the app from its manifest and saves its first screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

	@Test
	public void startShowsTitleBarTabsAndOperationTab() throws Exception {
		// setup runs the activity through create, start and resume, and visible attaches its
		// window so views get sizes and isShown can be true.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
		App app = (App) RuntimeEnvironment.getApplication();
		assertNotNull(app.manager);
		RadioGroup tabs = activity.findViewById(R.id.rg_main);
		assertEquals(3, tabs.getChildCount());
		assertEquals(R.id.radio_caozuo, tabs.getCheckedRadioButtonId());
		Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.frame_main);
		assertTrue(shown instanceof FragmentOperation);
		assertTrue(shown.getView().isShown());

		View root = activity.getWindow().getDecorView();
		// Needs a laid-out window, since a zero width or height makes createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The target directory must already exist; try-with-resources closes the stream even if
		// compression fails.
		try (FileOutputStream out = new FileOutputStream(new File("target", "start-screen.png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
