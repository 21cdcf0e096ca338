/*
 * Shows a level bar with five steps: the background image of body reflects the current level, and
 * taps on five item images become level events. Levels come in through setTrackBar or
 * setTrackBar3Class, which share one change cache and both write itemLength. Taps go out through
 * onTrackClickListener to every registered listener, on both a five-step and a three-step scale.
 * body and the items are only found in onCreate, so the setters need onCreate to have run first.
 */
package cn.com.solnonex.iRestMassage.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.com.solnonex.iRestMassage.R;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class TrackBarView extends BaseView {

	LinearLayout body;
	ImageView item1;
	ImageView item2;
	ImageView item3;
	ImageView item4;
	ImageView item5;
	/**
	 * Holds the last level passed to either setter; after setTrackBar3Class it holds the
	 * three-step value, e.g. 2, not the grade image shown.
	 */
	int itemLength;
	/**
	 * Mirrors setEnabled; while it is false, taps are dropped even though the item views keep
	 * their click listeners.
	 */
	boolean enabledValue = true;

	/**
	 * Starts at -1 so the first call with any level redraws; a repeat of the same value is
	 * skipped. Both setters share it, so setTrackBar(2) then setTrackBar3Class(2) keeps the grade
	 * 2 image.
	 */
	int setTrackBarValue = -1;

	/**
	 * Because this is a set, a listener registered twice is called once per tap; the order of
	 * calls follows the HashSet.
	 */
	Set<OnTrackClickListener> onTrackClickListeners = new HashSet<OnTrackClickListener>();

	public TrackBarView(Context context) {
		super(context);
	}

	public TrackBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TrackBarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onInflate(Context context) {
		LayoutInflater.from(context).inflate(R.layout.trackbar_view, this, true);
	}

	@Override
	public void onCreate(Context context) {
		super.onCreate(context);

		body = findViewById(R.id.body);
		item1 = findViewById(R.id.item1);
		item2 = findViewById(R.id.item2);
		item3 = findViewById(R.id.item3);
		item4 = findViewById(R.id.item4);
		item5 = findViewById(R.id.item5);

		item1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (enabledValue)
					onTrackClickListener(1);
			}
		});
		item2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (enabledValue)
					onTrackClickListener(2);
			}
		});
		item3.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (enabledValue)
					onTrackClickListener(3);
			}
		});
		item4.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (enabledValue)
					onTrackClickListener(4);
			}
		});
		item5.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (enabledValue)
					onTrackClickListener(5);
			}
		});
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		enabledValue = enabled;
	}

	public int getItemLength() {
		return itemLength;
	}

	public void setTrackBar(int value) {
		if(setTrackBarValue != value) {
			setTrackBarValue = value;
			itemLength = value;
			// A value outside 0 to 5 still updates the cache and itemLength but leaves the
			// previous image.
			switch (value) {
				case 0:
					body.setBackgroundResource(R.drawable.manual_grade_0);
					break;
				case 1:
					body.setBackgroundResource(R.drawable.manual_grade_1);
					break;
				case 2:
					body.setBackgroundResource(R.drawable.manual_grade_2);
					break;
				case 3:
					body.setBackgroundResource(R.drawable.manual_grade_3);
					break;
				case 4:
					body.setBackgroundResource(R.drawable.manual_grade_4);
					break;
				case 5:
					body.setBackgroundResource(R.drawable.manual_grade_5);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Maps the three-step scale onto the five grade images, 0, 1, 2, 3 to grades 0, 2, 4, 5, so
	 * level 1 shows two of five steps lit.
	 */
	public void setTrackBar3Class(int value) {
		if(setTrackBarValue != value) {
			setTrackBarValue = value;
			itemLength = value;
			switch (value) {
				case 0:
					body.setBackgroundResource(R.drawable.manual_grade_0);
					break;
				case 1:
					body.setBackgroundResource(R.drawable.manual_grade_2);
					break;
				case 2:
					body.setBackgroundResource(R.drawable.manual_grade_4);
					break;
				case 3:
					body.setBackgroundResource(R.drawable.manual_grade_5);
					break;
			}
		}
	}

	public void setOnTrackClickListener(OnTrackClickListener l) {
		if (!onTrackClickListeners.contains(l))
			onTrackClickListeners.add(l);
	}

	/**
	 * Each listener gets the raw position and then its three-step form, e.g. a tap on item 4 gives
	 * onClick(4), then onClick3(2).
	 */
	private void onTrackClickListener(int value) {
		Iterator<OnTrackClickListener> it = onTrackClickListeners.iterator();
		while (it.hasNext()) {
			OnTrackClickListener l = it.next();
			l.onClick(value);
			// map the five-step value onto the three-step scale
			switch (value) {
				case 1:
				case 2:
					l.onClick3(1);
					break;
				case 3:
				case 4:
					l.onClick3(2);
					break;
				case 5:
					l.onClick3(3);
					break;
			}
		}
	}

	public interface OnTrackClickListener {
		void onClick(int value);
		void onClick3(int value);
	}
}
