/*
 * Robolectric tests of the composite controls, each built with the two-argument constructor that a
 * layout inflater calls. They tap a TrackBarView's five items and check the pair of callbacks each
 * tap fires. They also check that a disabled bar reports nothing and which grade image its body
 * shows at each level. Each automatic-function button is toggled and its image view's icon is
 * read. Images are compared by the resource id that Robolectric's shadow records when it creates a
 * background drawable.
 */
package cn.com.solnonex.iRestMassage.controls;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import cn.com.solnonex.iRestMassage.R;
import cn.com.solnonex.iRestMassage.controls.funcauto.AirButton;
import cn.com.solnonex.iRestMassage.controls.funcauto.ComfortButton;
import cn.com.solnonex.iRestMassage.controls.funcauto.EasyButton;
import cn.com.solnonex.iRestMassage.controls.funcauto.ImproveButton;
import cn.com.solnonex.iRestMassage.controls.funcauto.RollButton;
import cn.com.solnonex.iRestMassage.controls.funcauto.StretchButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

	private final Context context = RuntimeEnvironment.getApplication();
	// the constructor a layout inflater calls
	private final AttributeSet attrs = Robolectric.buildAttributeSet().build();

	/**
	 * Identifies a background by the resource id its drawable was loaded from, so it can be
	 * compared with an R.drawable id.
	 */
	private static int imageOf(View view) {
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	@Test
	public void trackBarReportsTapsWhileEnabledAndShowsGrades() {
		TrackBarView bar = new TrackBarView(context, attrs);
		final List<String> heard = new ArrayList<String>();
		bar.setOnTrackClickListener(new TrackBarView.OnTrackClickListener() {
			public void onClick(int value) {
				heard.add("onClick " + value);
			}

			public void onClick3(int value) {
				heard.add("onClick3 " + value);
			}
		});
		int[] items = { R.id.item1, R.id.item2, R.id.item3, R.id.item4, R.id.item5 };
		for (int item : items) {
			bar.findViewById(item).performClick();
		}
		// Each tap first reports its item number through onClick, then a three-step value through
		// onClick3: items 1 and 2 give 1, items 3 and 4 give 2, and item 5 gives 3.
		assertEquals("[onClick 1, onClick3 1, onClick 2, onClick3 1, onClick 3, onClick3 2, "
				+ "onClick 4, onClick3 2, onClick 5, onClick3 3]", heard.toString());

		bar.setEnabled(false);
		bar.findViewById(R.id.item3).performClick();
		// Still ten entries: the disabled bar fires neither callback for the tap.
		assertEquals(10, heard.size());

		View body = bar.findViewById(R.id.body);
		int[] grades = { R.drawable.manual_grade_0, R.drawable.manual_grade_1, R.drawable.manual_grade_2,
				R.drawable.manual_grade_3, R.drawable.manual_grade_4, R.drawable.manual_grade_5 };
		// Levels 0 to 5 map one to one onto manual_grade_0 to manual_grade_5.
		for (int level = 0; level <= 5; level++) {
			bar.setTrackBar(level);
			assertEquals(grades[level], imageOf(body));
		}
		int[] threeStep = { R.drawable.manual_grade_0, R.drawable.manual_grade_2, R.drawable.manual_grade_4,
				R.drawable.manual_grade_5 };
		// setTrackBar3Class maps levels 0, 1, 2 and 3 onto grades 0, 2, 4 and 5.
		for (int level = 3; level >= 0; level--) {
			bar.setTrackBar3Class(level);
			assertEquals(threeStep[level], imageOf(body));
		}
	}

	/**
	 * Sets the control on, then off, through the given setter, and checks the view with id image
	 * each time; the control's own background is not checked.
	 */
	private static void assertToggles(BaseView button, Consumer<Boolean> setChange, int on, int off) {
		setChange.accept(true);
		assertEquals(on, imageOf(button.findViewById(R.id.image)));
		setChange.accept(false);
		assertEquals(off, imageOf(button.findViewById(R.id.image)));
	}

	@Test
	public void autoFunctionButtonsShowTheirOnAndOffIcons() {
		// Each button is checked against its own pair of icons, whose names need not match the
		// class, as RollButton shows the twist icons and StretchButton the waist-tensile ones.
		AirButton air = new AirButton(context, attrs);
		assertToggles(air, air::setChange, R.drawable.auto_airpressure_on, R.drawable.auto_airpressure_off);
		ComfortButton comfort = new ComfortButton(context, attrs);
		assertToggles(comfort, comfort::setChange, R.drawable.auto_comfort_on, R.drawable.auto_comfort_off);
		EasyButton easy = new EasyButton(context, attrs);
		assertToggles(easy, easy::setChange, R.drawable.auto_easy_on, R.drawable.auto_easy_off);
		ImproveButton improve = new ImproveButton(context, attrs);
		assertToggles(improve, improve::setChange, R.drawable.auto_improve_on, R.drawable.auto_improve_off);
		RollButton roll = new RollButton(context, attrs);
		assertToggles(roll, roll::setChange, R.drawable.auto_twist_on, R.drawable.auto_twist_off);
		StretchButton stretch = new StretchButton(context, attrs);
		assertToggles(stretch, stretch::setChange, R.drawable.auto_waisttensile_on,
				R.drawable.auto_waisttensile_off);
	}
}
