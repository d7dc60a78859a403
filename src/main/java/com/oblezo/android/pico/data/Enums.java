package com.oblezo.android.pico.data;

/**
 * Settings modes the CMS sends as numbers, and their stored forms.
 */
public class Enums {

	public enum UserControlled {
		DISABLED, ENABLED, USER_CONTROLLED;

		/** Unknown or absent (-1) values count as DISABLED. */
		public static UserControlled findValue(int value) {
			// The number is the position in the declaration: 0 DISABLED, 1 ENABLED, 2
			// USER_CONTROLLED. Reordering the constants changes what stored numbers mean.
			return value >= 0 && value < values().length ? values()[value] : DISABLED;
		}
	}

	public enum UserControlledWithDefaults {
		DISABLED, ENABLED, USER_CONTROLLED_DEFAULT_DISABLED, USER_CONTROLLED_DEFAULT_ENABLED;

		/** Unknown or absent (-1) values count as DISABLED. */
		public static UserControlledWithDefaults findValue(int value) {
			// Same positional reading, so 3 is USER_CONTROLLED_DEFAULT_ENABLED.
			return value >= 0 && value < values().length ? values()[value] : DISABLED;
		}
	}

	public enum BooleanExtended {
		TRUE, FALSE, NOT_INITIALIZE
	}
}
