/*
 * Shows an easy-mode on or off icon in a view inflated from func_auto_easy_button. setChange uses
 * the image field found in onCreate, so it must be called after creation.
 */
package cn.com.solnonex.iRestMassage.controls.funcauto;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import cn.com.solnonex.iRestMassage.R;
import cn.com.solnonex.iRestMassage.controls.BaseView;
import cn.com.solnonex.iRestMassage.controls.Button;

public class EasyButton extends BaseView {
    Button image;
    boolean isSelected;

    public EasyButton(Context context) {
        super(context);
    }

    public EasyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EasyButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onInflate(Context context) {
        LayoutInflater.from(context).inflate(R.layout.func_auto_easy_button, this, true);
    }

    @Override
    public void onCreate(Context context) {
        image = findViewById(R.id.image);
    }

    public void setChange(boolean isSelected) {
        // Stores the new state and sets the icon through setIco: true gives auto_easy_on, false
        // gives auto_easy_off; the icon is reset even when the state has not changed.
        this.isSelected = isSelected;
        if (isSelected)
            image.setIco(R.drawable.auto_easy_on);
        else
            image.setIco(R.drawable.auto_easy_off);
    }
}
