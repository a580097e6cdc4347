/*
 * Drives the guide tab. Choosing the tab shows the first page with the back bar gone. The beibu
 * button opens page two for that part, and its check button opens page three. Each back press then
 * returns one page, until the bar hides again on the first page. Every page change is given a
 * second of looper time before the visibilities are checked.
 */
package com.garnera.sayesportable;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.garnera.sayesportable.activity.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 13: the acupoint guide's three pages and the back button. */
@RunWith(RobolectricTestRunner.class)
public class GuideTest extends AppTest {

	private int visibility(int id) {
		return activity.findViewById(id).getVisibility();
	}

	@Test
	public void job13_partOpensPageTwoThenThreeAndBackReturns() {
		start(true);
		((RadioButton) activity.findViewById(R.id.radio_guide)).setChecked(true);
		idle();
		assertEquals(View.GONE, visibility(R.id.ralyout_back));
		click(R.id.btn_beibu);
		// A second of looper time lets the page change finish before the old and new pages are
		// compared.
		idleFor(1000);
		assertEquals(View.VISIBLE, visibility(R.id.llayout_snd_view));
		assertEquals(View.INVISIBLE, visibility(R.id.llayout_fst_view));
		assertEquals(View.VISIBLE, visibility(R.id.ralyout_back));
		// Page two carries the clicked part's small image, background color, title color and
		// introduction string, all taken from its beibu resources.
		assertEquals(R.drawable.img_beibu_small, background(activity.findViewById(R.id.img_buwei)));
		assertEquals(R.color.btn_beibu_n, background(activity.findViewById(R.id.llayout_snd_view)));
		TextView name = activity.findViewById(R.id.tv_buwei);
		assertEquals("背部", name.getText().toString());
		assertEquals(activity.getResources().getColor(R.color.tv_beibu), name.getCurrentTextColor());
		assertEquals(activity.getString(R.string.tv_beibu_introduce),
				((TextView) activity.findViewById(R.id.tv_introduce)).getText().toString());

		click(R.id.btn_check);
		idleFor(1000);
		assertEquals(View.VISIBLE, visibility(R.id.rlayout_trd_view));
		assertEquals(View.INVISIBLE, visibility(R.id.llayout_snd_view));
		assertEquals(R.drawable.img_beibu_big, background(activity.findViewById(R.id.rlayout_trd_view)));

		click(R.id.ralyout_back);
		idleFor(1000);
		assertEquals(View.VISIBLE, visibility(R.id.llayout_snd_view));
		assertEquals(View.INVISIBLE, visibility(R.id.rlayout_trd_view));
		assertEquals(View.VISIBLE, visibility(R.id.ralyout_back));
		click(R.id.ralyout_back);
		idleFor(1000);
		assertEquals(View.VISIBLE, visibility(R.id.llayout_fst_view));
		assertEquals(View.INVISIBLE, visibility(R.id.llayout_snd_view));
		assertEquals(View.GONE, visibility(R.id.ralyout_back));
	}

	@Test
	public void backAnswersItsCallers() {
		start(true);
		activity.findViewById(R.id.ralyout_back).setVisibility(View.VISIBLE);
		// Calls back directly with each page number: 1 answers 0, 2 answers 1 with the bar still
		// shown, and 0 answers 2 and hides the bar.
		assertEquals(0, activity.back(1));
		assertEquals(1, activity.back(2));
		assertEquals(View.VISIBLE, visibility(R.id.ralyout_back));
		assertEquals(2, activity.back(0));
		assertEquals(View.GONE, visibility(R.id.ralyout_back));
	}
}
