package cn.com.solnonex.iRestMassage.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Base of the composite controls: each constructor inflates the control's layout through
 * onInflate and then looks up its views through onCreate, so a control is ready once it is
 * constructed, in code or from a layout.
 */
public abstract class BaseView extends FrameLayout {

	public BaseView(Context context) {
		super(context);
		init(context);
	}

	public BaseView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public BaseView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		onInflate(context);
		onCreate(context);
	}

	public abstract void onInflate(Context context);

	public void onCreate(Context context) {
	}
}
