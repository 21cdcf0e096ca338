/*
 * Wraps one icon button from the func_auto_air_button layout and shows an air-pressure on or off
 * image. onCreate finds the image, so setChange only works after it.
 */
package cn.com.solnonex.iRestMassage.controls.funcauto;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import cn.com.solnonex.iRestMassage.R;
import cn.com.solnonex.iRestMassage.controls.BaseView;
import cn.com.solnonex.iRestMassage.controls.Button;

public class AirButton extends BaseView {

	Button image;
	boolean isSelected;

	public AirButton(Context context) {
		super(context);
	}

	public AirButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AirButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onInflate(Context context) {
		LayoutInflater.from(context).inflate(R.layout.func_auto_air_button,
				this, true);
	}

	@Override
	public void onCreate(Context context) {
		image = findViewById(R.id.image);
	}

	public void setChange(boolean isSelected) {
		// Stores the flag and sets the icon on every call, even if the state is unchanged: true
		// picks auto_airpressure_on, false auto_airpressure_off.
		this.isSelected = isSelected;
		if (isSelected)
			image.setIco(R.drawable.auto_airpressure_on);
		else
			image.setIco(R.drawable.auto_airpressure_off);
	}

}
