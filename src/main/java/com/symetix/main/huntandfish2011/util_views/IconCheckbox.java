package com.symetix.main.huntandfish2011.util_views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.CheckBox;

import com.joanzapata.iconify.IconDrawable;
import com.symetix.huntandfish2011.R;

/**
 * Checkbox whose button is an icon glyph drawn in one color when checked and another otherwise,
 * sized to the text size.
 */
public class IconCheckbox extends CheckBox {

	public IconCheckbox(Context context) {
		this(context, null);
	}

	public IconCheckbox(Context context, AttributeSet attrs) {
		super(context, attrs);
		Log.d("IconCheckbox", "IconCheckbox1");
		TypedArray typedArray = context.obtainStyledAttributes(attrs,
				R.styleable.IconCheckbox);

		String iconName = null;
		int checkedColor = 0;
		int uncheckedColor = 0;
		// Attribute names are matched without their namespace. A missing color attribute leaves
		// that color at 0; a checkbox built in code has no attributes and keeps its default button.
		for (int i = 0; attrs != null && i < attrs.getAttributeCount(); i++) {
			String attrName = attrs.getAttributeName(i);
			switch (attrName) {
			case "fa_icon":
				iconName = attrs.getAttributeValue(i);
				break;
			case "checked_color":
				checkedColor = typedArray.getColor(R.styleable.IconCheckbox_checked_color, 0);
				break;
			case "unchecked_color":
				uncheckedColor = typedArray.getColor(R.styleable.IconCheckbox_unchecked_color, 0);
				break;
			}
		}
		typedArray.recycle();
		Log.d("IconCheckbox", "IconCheckbox2");
		if (iconName == null)
			return;
		// add the checked state to the state list
		StateListDrawable slDrawable = new StateListDrawable();
		slDrawable.addState(new int[] { android.R.attr.state_checked },
				new IconDrawable(getContext(), iconName).color(checkedColor).sizePx((int)this.getTextSize()));
		// add the unchecked state to the state list
		slDrawable.addState(new int[] { android.R.attr.state_enabled },
				new IconDrawable(getContext(), iconName).color(uncheckedColor).sizePx((int)this.getTextSize()));
		// set the new state list as the button drawable
		setButtonDrawable(slDrawable);
	}

}
