/*
 * A single Robolectric test lays out A4 and compares its views with a Velbetor_UI built on the
 * same activity, whose scaleW and scaleH turn design units into pixels. Every expected size or
 * position is a design value times one of those scales, cast to int. For example, a main layout
 * 1200 pixels wide gives scaleW 2 and a top bar 1200 wide.
 */
package velbetor.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.velbetor.InstantResult2.A4_Setting_Activity;
import com.velbetor.InstantResult2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Velbetor_UITest {

	/** The settings screen: views stand where the design-space calls put them, rows made through MyBaseAdapter. */
	@Test
	public void settingScreenStandsWhereTheCallsPutIt() {
		A4_Setting_Activity activity = Robolectric.buildActivity(A4_Setting_Activity.class).setup().get();
		FrameLayout main = activity.findViewById(R.id.mainlayout);
		// 600 is the design width and 960 the design height, since scaleW divides by 600 and
		// scaleH by 960.
		Velbetor_UI ui = new Velbetor_UI(activity, activity, 960, 600);
		assertEquals(main.getWidth(), ui.screenWidth);
		assertEquals(main.getWidth() / 600f, ui.scaleW, 1e-6);
		assertEquals(ui.screenHeight / 960f, ui.scaleH, 1e-6);

		// top bar: a 0 x 0 background call takes the 600 x 85 image's size
		FrameLayout topBar = (FrameLayout) main.getChildAt(0);
		assertEquals(0, topBar.getTop());
		assertEquals((int) (600 * ui.scaleW), topBar.getWidth());
		assertEquals((int) (85 * ui.scaleH), topBar.getHeight());
		TextView title = (TextView) topBar.getChildAt(0);
		assertEquals(activity.getString(R.string.SETTING), title.getText().toString());
		// Text uses the smaller of the two scales.
		assertEquals(36 * Math.min(ui.scaleW, ui.scaleH), title.getTextSize(), 0.5f);
		assertEquals((topBar.getHeight() - title.getHeight()) / 2, title.getTop(), 1);

		Velbetor_UI.CustomListView list = (Velbetor_UI.CustomListView) main.getChildAt(1);
		assertEquals((int) (85 * ui.scaleH), list.getTop());
		// The list runs from 85 to 840 of the 960 design units of height.
		assertEquals((int) (755 * ui.scaleH), list.getHeight());
		assertEquals(4, list.getChildCount());

		MyBaseAdapter.ViewHolder holder = (MyBaseAdapter.ViewHolder) list.getChildAt(1).getTag();
		assertEquals(list.getChildAt(1), holder.main);
		TextView label = (TextView) holder.v[2];
		assertEquals("Scan setting", label.getText().toString());
		assertEquals(Color.BLACK, label.getCurrentTextColor());
		assertEquals((int) (150 * ui.scaleW), label.getLeft());
		ImageView arrow = (ImageView) holder.v[3];
		assertEquals((int) (24 * ui.scaleW), arrow.getWidth());
		// The arrow ends 20 design units short of the right edge of the row background.
		assertEquals(holder.v[0].getWidth() - (int) (20 * ui.scaleW), arrow.getRight());
		assertTrue(holder.v[0].getHeight() == (int) (100 * ui.scaleH));
	}
}
