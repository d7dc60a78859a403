package com.oblezo.cmms;

import java.io.Serializable;

/**
 * A number manipulation rule of the configuration: a dialled number matching the regular
 * expression loses its first characters and gets the prefix.
 */
public class NumberManipulationRules implements Serializable {

	/**
	 * Kept fixed. Changing it makes rules serialized earlier fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	private final String regularExpression;
	private final int charactersToRemove;
	private final String prefixToAdd;

	/**
	 * Stores the values as given. Neither the expression nor the count is checked here.
	 */
	public NumberManipulationRules(String regularExpression, int charactersToRemove, String prefixToAdd) {
		this.regularExpression = regularExpression;
		this.charactersToRemove = charactersToRemove;
		this.prefixToAdd = prefixToAdd;
	}

	public String getRegularExpression() {
		return regularExpression;
	}

	public int getCharactersToRemove() {
		return charactersToRemove;
	}

	public String getPrefixToAdd() {
		return prefixToAdd;
	}
}
