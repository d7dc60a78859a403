package com.oblezo.android.pico.NumberManipulation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A number manipulation file: its version and its rules (a regular expression on the dialled
 * number and its replacement), in order.
 */
public class NumberManipulationObject implements Serializable {

	private static final long serialVersionUID = 1L;

	public final int version;
	/**
	 * Each entry is {match, replace}. Either one is null when its attribute is missing.
	 */
	public final List<String[]> rules = new ArrayList<String[]>();

	public NumberManipulationObject(int version) {
		this.version = version;
	}
}
