/*
 * Inflates func_auto_comfort_button and shows a comfort icon in its on or off state. The image
 * field is filled by onCreate, which setChange relies on.
 */
package cn.com.solnonex.iRestMassage.controls.funcauto;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import cn.com.solnonex.iRestMassage.R;
import cn.com.solnonex.iRestMassage.controls.BaseView;
import cn.com.solnonex.iRestMassage.controls.Button;

public class ComfortButton extends BaseView {

	Button image;
	boolean isSelected;

	public ComfortButton(Context context) {
		super(context);
	}

	public ComfortButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ComfortButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onInflate(Context context) {
		LayoutInflater.from(context).inflate(R.layout.func_auto_comfort_button,
				this, true);
	}

	@Override
	public void onCreate(Context context) {
		image = findViewById(R.id.image);
	}

	public void setChange(boolean isSelected) {
		// Records the flag, then picks auto_comfort_on for true and auto_comfort_off for false;
		// repeated calls set the same icon again.
		this.isSelected = isSelected;
		if (isSelected)
			image.setIco(R.drawable.auto_comfort_on);
		else
			image.setIco(R.drawable.auto_comfort_off);
	}

}
