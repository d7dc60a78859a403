package com.oblezo.android.pico.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

/**
 * The on/off switch of the settings rows.
 */
public class ACSwitch extends Switch {

	public ACSwitch(Context context) {
		super(context);
	}

	/**
	 * This constructor lets layouts inflate the switch from XML.
	 */
	public ACSwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
