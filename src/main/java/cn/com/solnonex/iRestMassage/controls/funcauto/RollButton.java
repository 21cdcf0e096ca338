/*
 * Shows a roll-function icon as on or off, in a view inflated from func_auto_roll_button. The
 * image is found in onCreate, so setChange needs creation to have finished.
 */
package cn.com.solnonex.iRestMassage.controls.funcauto;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import cn.com.solnonex.iRestMassage.R;
import cn.com.solnonex.iRestMassage.controls.BaseView;
import cn.com.solnonex.iRestMassage.controls.Button;

public class RollButton extends BaseView {
    Button image;
    boolean isSelected;

    public RollButton(Context context) {
        super(context);
    }

    public RollButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RollButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onInflate(Context context) {
        LayoutInflater.from(context).inflate(R.layout.func_auto_roll_button, this, true);
    }

    @Override
    public void onCreate(Context context) {
        image = findViewById(R.id.image);
    }

    public void setChange(boolean isSelected) {
        // Saves the flag and sets the twist drawables, auto_twist_on for true and auto_twist_off
        // for false; the icon is set again on every call.
        this.isSelected = isSelected;
        if (isSelected)
            image.setIco(R.drawable.auto_twist_on);
        else
            image.setIco(R.drawable.auto_twist_off);
    }
}
