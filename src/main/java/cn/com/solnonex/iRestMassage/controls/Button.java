/*
 * Android button whose setIco puts the given drawable resource in as its background, so the icon
 * fills the whole button.
 */
package cn.com.solnonex.iRestMassage.controls;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Button whose icon is its background image.
 */
public class Button extends android.widget.Button {

	public Button(Context context) {
		super(context);
	}

	public Button(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setIco(int resId) {
		setBackgroundResource(resId);
	}
}
